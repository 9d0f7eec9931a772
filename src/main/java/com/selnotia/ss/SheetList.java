package com.selnotia.ss;

import java.util.ArrayList;

/**
 * The books of one session, in the order they joined it, as the formula engine walks them.
 */
public class SheetList {

    private final Session session;
    private final ArrayList<Workbook> books = new ArrayList<Workbook>();

    SheetList(Session session)
    {
        this.session = session;
    }

    public synchronized int getCount()
    {
        return books.size();
    }

    public synchronized Workbook getBook(int i)
    {
        return books.get(i);
    }

    public synchronized boolean contains(Workbook book)
    {
        return books.contains(book);
    }

    /**
     * the book whose file name is <code>fileName</code>, case ignored; null when none is open
     */
    public synchronized Workbook find(String fileName)
    {
        if(fileName == null)
            return null;
        for(Workbook book : books)
            if(fileName.equalsIgnoreCase(book.getFileName()))
                return book;
        return null;
    }

    synchronized void add(Workbook book)
    {
        if(!books.contains(book))
            books.add(book);
    }

    synchronized void remove(Workbook book)
    {
        books.remove(book);
    }

    /**
     * the copy context in which formulas of the session's books are copied
     */
    public com.selnotia.util.CopyContext getCopyContext()
    {
        return session.getFormulaContext();
    }
}
