/*
 * Adds nothing to View; it only passes the workbook context to View's constructor.
 */
package com.selnotia;

/**
 * The view a book creates of itself for measuring and drawing its text.
 */
public class BookView extends com.selnotia.font.View {

    public BookView(com.selnotia.util.Workbook context)
    {
        super(context);
    }
}
