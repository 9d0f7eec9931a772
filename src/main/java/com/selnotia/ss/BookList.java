/*
 * Keeps a session's books in a synchronized list that add fills without duplicates and remove
 * empties. It resolves book names for formulas either directly by findBook or from parser text by
 * findBookAt.
 */
package com.selnotia.ss;

import java.util.ArrayList;

/**
 * The books of one session, in the order they joined it, as the formula engine walks them.
 */
public class BookList {

    private final Session session;
    private final ArrayList<Workbook> books = new ArrayList<Workbook>();

    BookList(Session session)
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

    public synchronized boolean containsBook(Workbook book)
    {
        return books.contains(book);
    }

    /**
     * the book of the session with the given name, compared without case, either its full name or
     * its file name without the path; null when none has it
     */
    public synchronized Workbook findBook(String name)
    {
        if(name == null)
            return null;
        for(Workbook book : books)
        {
            String s = book.getName();
            // A book whose name is null is skipped even if its file name would match.
            if(s != null && (s.equalsIgnoreCase(name) || book.getFileName().equalsIgnoreCase(name)))
                return book;
        }
        return null;
    }

    /**
     * the book whose name stands at the parser's read position, ended by '!'; the read position
     * moves to the '!' when a book is found
     */
    public Workbook findBookAt(com.selnotia.util.ComplexParser parser)
    {
        int k = parser.indexOfChar((short)'!');
        // A '!' at or before the read position leaves no name between them, so no book.
        if(k <= parser.pos)
            return null;
        Workbook book = findBook(parser.substring(parser.pos, k));
        if(book != null)
            parser.pos = k;
        return book;
    }

    synchronized void add(Workbook book)
    {
        // Adding a book twice keeps one entry.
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
