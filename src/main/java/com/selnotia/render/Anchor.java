/*
 * Holds where a drawing object sits on a sheet: two flag bits and the corner cells with the
 * offsets into them. read decodes the nine 16-bit values of a record into the fields in record
 * order, and newInstance followed by copy lets the copy framework clone an anchor field by field.
 * The four-argument constructor sets only the corner cells, leaving the flags and offsets at 0.
 */
package com.selnotia.render;

import com.selnotia.drawing.ObjectData;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * The client anchor of a shape on a sheet (OfficeArtClientAnchorSheet): its move and size flags and
 * the cells of its corners with the offsets into them, in 1/1024 of a cell's width and 1/256 of its
 * height.
 */
public class Anchor extends MutableConst implements ObjectData {

    /** bit 0: the shape does not move with its cells; bit 1: it does not size with them */
    public int flags;
    public int firstColumn;
    public int firstColumnOffset;
    public int firstRow;
    public int firstRowOffset;
    public int lastColumn;
    public int lastColumnOffset;
    public int lastRow;
    public int lastRowOffset;

    public Anchor() {
    }

    public Anchor(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        this.firstRow = firstRow;
        this.firstColumn = firstColumn;
        this.lastRow = lastRow;
        this.lastColumn = lastColumn;
    }

    /** reads an anchor record: the flags and eight shorts, little-endian, from data at off */
    public static Anchor read(byte[] data, int off, int len) {
        Anchor anchor = new Anchor();
        // Values the record is too short to hold stay 0.
        int[] v = new int[9];
        // The bound stops before a value whose high byte would lie past len, and each value is
        // read unsigned, 0 to 65535. With len 10, for example, only v[0] to v[4] are read and the
        // last-corner fields stay 0.
        for (int i = 0; i < 9 && off + 2 * i + 1 < off + len; i++)
            v[i] = (data[off + 2 * i] & 0xFF) | (data[off + 2 * i + 1] & 0xFF) << 8;
        anchor.flags = v[0];
        anchor.firstColumn = v[1];
        anchor.firstColumnOffset = v[2];
        anchor.firstRow = v[3];
        anchor.firstRowOffset = v[4];
        anchor.lastColumn = v[5];
        anchor.lastColumnOffset = v[6];
        anchor.lastRow = v[7];
        anchor.lastRowOffset = v[8];
        return anchor;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        // Returns a blank anchor for copy to fill.
        return new Anchor();
    }

    @Override
    public void copy(Const other, CopyContext ctx) {
        // other must be an Anchor, or the cast throws ClassCastException.
        Anchor from = (Anchor) other;
        flags = from.flags;
        firstColumn = from.firstColumn;
        firstColumnOffset = from.firstColumnOffset;
        firstRow = from.firstRow;
        firstRowOffset = from.firstRowOffset;
        lastColumn = from.lastColumn;
        lastColumnOffset = from.lastColumnOffset;
        lastRow = from.lastRow;
        lastRowOffset = from.lastRowOffset;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getFirstColumn() {
        return firstColumn;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getLastColumn() {
        return lastColumn;
    }

    public int getFirstRowOffset() {
        return firstRowOffset;
    }

    public int getFirstColumnOffset() {
        return firstColumnOffset;
    }

    public int getLastRowOffset() {
        return lastRowOffset;
    }

    public int getLastColumnOffset() {
        return lastColumnOffset;
    }
}
