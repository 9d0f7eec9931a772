/*
 * Holds a control shape's edit settings as plain mutable state: a public lock flag that starts as
 * true, a book and a naming mode, read and written through accessors without any checks.
 */
package com.selnotia.ss;

/**
 * The edit settings of a control shape: whether sheet protection locks it, and the book whose
 * context its text and values are read in.
 */
public class ShapeOptions {

    public boolean locked = true;
    private Workbook book;
    private int mode;

    /** how the object's name came: 0 made by the book, 1 given in the file it was read from */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Workbook getBook() {
        return book;
    }

    public void setBook(Workbook book) {
        this.book = book;
    }
}
