/*
 * Describes a rectangular block of cells on one sheet and numbers its cells from 0, row by row, so
 * an item index maps to a cell. The constructor orders the corners, so the bounds are normalized
 * whichever corners are passed.
 */
package com.selnotia.ss;

/**
 * A block of cells of a sheet that a control is placed on or linked to: its sheet and its first
 * and last row and column. Its cells count across each row, then down.
 */
public class LinkRange {

    private final WorksheetImpl sheet;
    private final int row1;
    private final int col1;
    private final int row2;
    private final int col2;

    public LinkRange(WorksheetImpl sheet, int row1, int col1, int row2, int col2)
    {
        this.sheet = sheet;
        this.row1 = Math.min(row1, row2);
        this.col1 = Math.min(col1, col2);
        this.row2 = Math.max(row1, row2);
        this.col2 = Math.max(col1, col2);
    }

    /** the block a reference formula names, on home unless it names a sheet; null without a formula */
    public static LinkRange of(CellValue reference, WorksheetImpl home)
    {
        if (reference == null)
            return null;
        // A reference that names no sheet is taken to lie on home.
        WorksheetImpl sheet = reference.getSheet() != null ? reference.getSheet() : home;
        return new LinkRange(sheet, reference.getFirstRow(), reference.getFirstCol(), reference.getLastRow(), reference.getLastCol());
    }

    public WorksheetImpl getSheet()
    {
        return sheet;
    }

    public CellPosition getTopLeft()
    {
        return new CellPosition(row1, col1);
    }

    /** the number of cells of the block */
    public int size()
    {
        return (row2 - row1 + 1) * (col2 - col1 + 1);
    }

    /** the row of the index-th cell */
    public int rowAt(int index)
    {
        // Example: rows 4..5 and columns 1..3 (width 3) give size 6, and index 4 gives row 4 + 4 /
        // 3 = 5 and column 1 + 4 % 3 = 2. Indexes are not checked against size.
        return row1 + index / (col2 - col1 + 1);
    }

    /** the column of the index-th cell */
    public int colAt(int index)
    {
        return col1 + index % (col2 - col1 + 1);
    }
}
