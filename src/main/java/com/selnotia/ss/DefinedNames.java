/*
 * Holds a book's defined names in an indexed table whose size ensureSize caps at a fixed limit.
 * copySheetNames fills it with copies of a sheet's names for another sheet, and sort reorders the
 * table in place.
 */
package com.selnotia.ss;

import com.selnotia.util.IndexedCollection;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The defined names of a book, in the order they are written; a name of the same text and scope
 * is stored once, and the table never grows past its limit.
 */
public class DefinedNames extends IndexedCollection {

    private final int limit;

    public DefinedNames(int limit)
    {
        super(NameRecord.class);
        this.limit = limit;
    }

    @Override
    public void ensureSize(int n)
    {
        // Any size past the limit is rejected with the size as the message; with limit 10, a
        // request for 11 throws "11".
        if(n > limit)
            throw new IllegalArgumentException(Integer.toString(n));
        super.ensureSize(n);
    }

    /**
     * gives sheet target a copy of each name scoped to sheet source, with its value resolved for
     * the target; a name of the same text already scoped to target takes the copied value
     */
    public void copySheetNames(WorksheetImpl source, WorksheetImpl target, CopyContext context)
    {
        // Without a context, the copy is a copy between two sheets, so references to source are
        // kept by the source sheet's name.
        if(context == null)
            context = new CopyContext(target, source);
        Workbook from = source.book;
        // Walks the source book's names, not this table, and picks out those scoped to source.
        for(int i = 0; i < from.getNameCount(); i++)
        {
            NameRecord name = from.getNameAt(i);
            if(name == null || name.sheet != source)
                continue;
            NameRecord copy = (NameRecord)name.newInstance(context);
            copy.copy(name, context);
            copy.sheet = target;
            // Looked up by the copied name and the target sheet: a name that already exists keeps
            // its own record and takes only the new value.
            NameRecord existing = target.book.findNameInSheet(copy.getName(), target);
            if(existing != null)
                existing.setValue(copy.getValue());
            else
                put(copy);
        }
    }

    /**
     * orders the names; empty slots go last
     */
    public void sort(Comparator<? super NameRecord> comparator)
    {
        // Sorts the backing array in place. The nulls are moved aside first, so the comparator
        // never sees one; for example [b, null, a] becomes [a, b, null].
        Object[] items = getElements();
        int n = size();
        NameRecord[] names = new NameRecord[n];
        int k = 0;
        for(int i = 0; i < n; i++)
            if(items[i] != null)
                names[k++] = (NameRecord)items[i];
        Arrays.sort(names, 0, k, comparator);
        for(int i = 0; i < n; i++)
            items[i] = i < k ? names[i] : null;
    }
}
