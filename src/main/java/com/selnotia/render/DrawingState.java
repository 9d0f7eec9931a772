/*
 * Holds a drawing's default shape properties and a counter for shape ids. nextId() hands out ids
 * above every id passed to useId(), so ids read from a file should be registered before new shapes
 * are numbered.
 */
package com.selnotia.render;

import com.selnotia.util.CopyContext;

/**
 * The state a drawing keeps for making objects: the properties a new object starts with and the
 * last shape id given out.
 */
public class DrawingState {

    private final Workbook book;
    private PropertyRecord defaults = new PropertyRecord();
    /**
     * The counter starts at 0, so the first nextId() returns 1.
     */
    private int lastId;

    public DrawingState(Workbook book) {
        this.book = book;
    }

    /** the properties a new object of the drawing starts with */
    public PropertyRecord getDefaults() {
        return defaults;
    }

    /** a shape id not given out before in the drawing */
    public int nextId() {
        return ++lastId;
    }

    /** notes a shape id read from a file, so that new ids come after it */
    public void useId(int id) {
        // An id below the current counter leaves it unchanged, and duplicates are harmless.
        lastId = Math.max(lastId, id);
    }

    public void copy(DrawingState other, CopyContext context) {
        // The defaults are cloned through the context. The counter is carried over so that the
        // copy keeps numbering after the source.
        defaults = (PropertyRecord) other.defaults.clone(context);
        lastId = other.lastId;
    }
}
