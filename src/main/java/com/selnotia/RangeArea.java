/*
 * Immutable: all five values are fixed at construction and read back unchanged, and nothing checks
 * that row1 is at most row2 or col1 at most col2.
 */
package com.selnotia;

/**
 * A block of cells as the public API hands it out: the sheet index (-1 when the range names no
 * sheet) and the first and last row and column, all 0-based.
 */
public class RangeArea {
    private final int sheet;
    private final int row1;
    private final int col1;
    private final int row2;
    private final int col2;

    /**
     * Arguments come in sheet, row1, col1, row2, col2 order, rows before columns.
     */
    public RangeArea(int sheet, int row1, int col1, int row2, int col2) {
        this.sheet = sheet;
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
    }

    public int getSheet() {
        return sheet;
    }

    public int getRow1() {
        return row1;
    }

    public int getCol1() {
        return col1;
    }

    public int getRow2() {
        return row2;
    }

    public int getCol2() {
        return col2;
    }
}
