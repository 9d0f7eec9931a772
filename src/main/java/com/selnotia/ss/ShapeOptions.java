package com.selnotia.ss;

/**
 * The edit settings of a control shape: whether sheet protection locks it, and the book whose
 * context its text and values are read in.
 */
public class ShapeOptions {

    public boolean locked = true;
    private Workbook book;

    public Workbook getBook() {
        return book;
    }

    public void setBook(Workbook book) {
        this.book = book;
    }
}
