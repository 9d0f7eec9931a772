/*
 * Holds one book context, fixed at construction, and hands it out; it does no measuring of its
 * own.
 */
package com.selnotia.font;

/**
 * A view of a book's text: the book context whose fonts and text measures it uses.
 */
public class View {

    private final com.selnotia.util.Workbook context;

    public View(com.selnotia.util.Workbook context)
    {
        this.context = context;
    }

    public com.selnotia.util.Workbook getContext()
    {
        return context;
    }
}
