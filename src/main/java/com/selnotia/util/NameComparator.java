/*
 * Orders NameRecords by name first and then by sheet number; the workbook's own name matching can
 * make two different texts tie.
 */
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
        String nameA = a.getName();
        String nameB = b.getName();
        int order;
        // A null name sorts before any non-null one, and two null names tie, so the sheet
        // comparison decides.
        if(nameA == null || nameB == null)
            order = nameA == nameB ? 0 : (nameA == null ? -1 : 1);
        else
        if(context != null && context.matchesNames(nameA, nameB))
            order = 0;
        else
            order = nameA.compareToIgnoreCase(nameB);
        if(order != 0)
            return order;
        // A record without a sheet counts as -1, which puts it before any sheet with a
        // non-negative number.
        int sheetA = a.sheet == null ? -1 : a.sheet.getSheetNumber();
        int sheetB = b.sheet == null ? -1 : b.sheet.getSheetNumber();
        return Integer.compare(sheetA, sheetB);
    }
}
