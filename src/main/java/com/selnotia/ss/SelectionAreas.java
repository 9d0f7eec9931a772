/*
 * Adds nothing to SheetAreas; it only passes the sheet to the constructor.
 */
package com.selnotia.ss;

/**
 * The areas of a selection on one sheet, which a data model builds its series from.
 */
public class SelectionAreas extends SheetAreas
{
    public SelectionAreas(WorksheetImpl sheet)
    {
        super(sheet);
    }
}
