/*
 * Holds a row, a column and their relative flags, and packs them into the binary words; reset
 * returns every field to zero and false.
 */
package com.selnotia.ss.ref;

/**
 * A cell reference as the legacy binary format stores it: a 16-bit row and a 16-bit column
 * word whose bit 15 marks a relative row and bit 14 a relative column.
 */
public class CellRef {
    public int row;
    public int col;
    public boolean rowRelative;
    public boolean colRelative;

    public CellRef(int row, int col, boolean rowRelative, boolean colRelative) {
        this.row = row;
        this.col = col;
        this.rowRelative = rowRelative;
        this.colRelative = colRelative;
    }

    /** The column word: the column in bits 0-13 and the two relative flags. */
    public short toShort() {
        // Columns are cut to 14 bits. Example: column 3 with both flags relative gives 0x0003 |
        // 0x4000 | 0x8000 = 0xC003.
        return (short)(col & 0x3FFF | (colRelative ? 0x4000 : 0) | (rowRelative ? 0x8000 : 0));
    }

    /** Row in the low 16 bits and the column word in the high 16 bits. */
    public int toInt() {
        // Masking with 0xFFFF stops the sign of the short from spreading into the row half: row 5
        // with word 0xC003 gives 0xC0030005.
        return row & 0xFFFF | (toShort() & 0xFFFF) << 16;
    }

    public void reset() {
        row = 0;
        col = 0;
        rowRelative = false;
        colRelative = false;
    }
}
