/*
 * Builds a CompareContext around a CollateInfo. SortableList.sort reads the byContent setting back
 * through compareByContent to reuse or replace its context.
 */
package com.selnotia.util;

/**
 * The context of one sort of a list: how the texts of its elements collate.
 */
public class SortContext extends CompareContext {

    /** a sort whose texts compare by content (by the values they stand for) when <code>byContent</code> */
    public SortContext(boolean byContent) {
        super(new CollateInfo(byContent));
    }

    /** a sort whose texts compare as texts */
    public SortContext() {
        this(false);
    }
}
