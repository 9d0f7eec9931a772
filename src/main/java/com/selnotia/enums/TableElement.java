/*
 * Lists the thirteen table parts a style can format.
 */
package com.selnotia.enums;

/** The parts of a table a table style gives a format to, by their names in a workbook file. */
public enum TableElement {
    wholeTable,
    headerRow,
    totalRow,
    firstColumn,
    lastColumn,
    firstRowStripe,
    secondRowStripe,
    firstColumnStripe,
    secondColumnStripe,
    firstHeaderCell,
    lastHeaderCell,
    firstTotalCell,
    lastTotalCell;

    /** The element with the given name, or null for a name that is not one. */
    public static TableElement forName(String name) {
        // Matching is exact and case-sensitive, and a null name matches nothing: headerRow is
        // found, but HeaderRow gives null.
        for (TableElement e : values())
            if (e.name().equals(name))
                return e;
        return null;
    }
}
