/*
 * Holds a drawing object's cell span and optional pixel extent. It can derive the bottom right
 * cell from the top left cell and the extent, using the sheet's column widths and row heights.
 */
package com.selnotia.ss;

/**
 * The cells a drawing object of a drawing part spans, from its top left cell to its bottom right
 * one, with its size in pixels when the part gives it; a fixed size keeps the object's size when
 * the cells change, a fixed position also its place.
 */
public class ClientAnchor {

    private int fromColumn;
    private int fromRow;
    private int toColumn;
    private int toRow;
    /** the width and height in pixels, when the part gives the object's extent */
    public long width;
    public long height;
    public boolean fixedSize;
    public boolean fixedPosition;
    /** pixels into the bottom right cell, as resolveSize found them */
    public int toColumnPixels;
    public int toRowPixels;

    /** spans columns fromColumn to toColumn and rows fromRow to toRow */
    public void setArea(int fromColumn, int toColumn, int fromRow, int toRow) {
        this.fromColumn = fromColumn;
        this.toColumn = toColumn;
        this.fromRow = fromRow;
        this.toRow = toRow;
    }

    /** back to cell A1 alone, without a size */
    public void clear() {
        setArea(0, 0, 0, 0);
        width = height = 0;
        fixedSize = fixedPosition = false;
        toColumnPixels = toRowPixels = 0;
    }

    /**
     * Finds the bottom right cell from the top left one and the size: the columns and rows are
     * taken at their widths and heights on the sheet until the size is used up.
     */
    public void resolveSize(WorksheetImpl sheet) {
        // Each column counts as its width in 1/256 of a character times the book's character width
        // in pixels, rounded. Each row counts as its height divided by 15, rounded. Both are at
        // least 1 pixel, so every step uses some of the extent. Example: a width of 150 from
        // column 2, with columns of 64 pixels, takes 64 twice and leaves 22, so toColumn is 4 and
        // toColumnPixels is 22. The scans stop at column 16383 and row 1048575.
        double charPixels = sheet.book.getCharPixels();
        long left = width;
        int col = fromColumn;
        for (long w; left >= (w = Math.max(1, Math.round(sheet.getColWidth(col) / 256.0 * charPixels))) && col < 16383; col++)
            left -= w;
        toColumn = col;
        // The remainder is less than the width of the last column reached, so it is the offset
        // into that cell.
        toColumnPixels = (int) left;
        left = height;
        int row = fromRow;
        for (long h; left >= (h = Math.max(1, Math.round(sheet.getRowHeight(row) / 15.0))) && row < 1048575; row++)
            left -= h;
        toRow = row;
        toRowPixels = (int) left;
    }

    public int getFromColumn() {
        return fromColumn;
    }

    public void setFromColumn(int fromColumn) {
        this.fromColumn = fromColumn;
    }

    public int getFromRow() {
        return fromRow;
    }

    public void setFromRow(int fromRow) {
        this.fromRow = fromRow;
    }

    public int getToColumn() {
        return toColumn;
    }

    public void setToColumn(int toColumn) {
        this.toColumn = toColumn;
    }

    public int getToRow() {
        return toRow;
    }

    public void setToRow(int toRow) {
        this.toRow = toRow;
    }
}
