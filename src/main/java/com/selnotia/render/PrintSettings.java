/*
 * Holds the selection state of a drawing as public fields that callers read and change directly.
 */
package com.selnotia.render;

import com.selnotia.util.ObjectArray;

/**
 * The shapes selected in a drawing as its selection record keeps them: the kind of the selection,
 * the shape that has the focus and the shapes selected, in order.
 */
public class PrintSettings {

    /** the kind of the selection (what the last click selected) */
    public short kind;
    /** the shape with the focus, or null */
    public CellModel focus;
    /**
     * The selected shapes in order; isSelected tests membership by identity, so a distinct but
     * equal shape counts as not selected.
     */
    public final ObjectArray selection = new ObjectArray(CellModel.class);
    /** set when the selection was read afresh, so that the views show it again */
    public boolean cleared;

    /** whether item is selected */
    public boolean isSelected(CellModel item) {
        return selection.containsIdentical(item);
    }
}
