package com.selnotia.ss;

/**
 * Anything that holds a set of selected sheets of a book, such as a view of the book or the area
 * itself.
 */
public interface SheetSet {

    /**
     * the area holding the selected sheets and the active one
     */
    Area getViewInfo();
}
