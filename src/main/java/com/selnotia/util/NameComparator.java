package com.selnotia.util;

import com.selnotia.ss.NameRecord;

import java.util.Comparator;

/**
 * Orders defined names for writing: by text, compared without case, and for equal texts the
 * book-level name before the sheet-level ones, these by sheet number.
 */
public class NameComparator implements Comparator<NameRecord> {

    private final Workbook context;

    public NameComparator(Workbook context)
    {
        this.context = context;
    }

    public int compare(NameRecord a, NameRecord b)
    {
        String s = a.getName();
        String s1 = b.getName();
        int i;
        if(s == null || s1 == null)
            i = s == s1 ? 0 : (s == null ? -1 : 1);
        else
        if(context != null && context.matchesNames(s, s1))
            i = 0;
        else
            i = s.compareToIgnoreCase(s1);
        if(i != 0)
            return i;
        int j = a.sheet == null ? -1 : a.sheet.getSheetNumber();
        int k = b.sheet == null ? -1 : b.sheet.getSheetNumber();
        return Integer.compare(j, k);
    }
}
