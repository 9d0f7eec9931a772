/*
 * Turns an anchor's whole cell indices plus in-cell offsets into fractional positions, dividing
 * column offsets by 1024 and row offsets by 256; first column 3 with offset 512 gives left() 3.5,
 * and first row 3 with offset 128 gives top() 3.5.
 */
package com.selnotia.ss;

import com.selnotia.drawing.ObjectData;

/**
 * The edges of an anchor as column and row positions: the whole part is the cell, the fraction the
 * offset into it (1.5 is halfway into the second column or row).
 */
public class AnchorBounds {

    private final ObjectData anchor;

    public AnchorBounds(ObjectData anchor) {
        this.anchor = anchor;
    }

    public double left() {
        return anchor.getFirstColumn() + anchor.getFirstColumnOffset() / 1024.0;
    }

    public double top() {
        return anchor.getFirstRow() + anchor.getFirstRowOffset() / 256.0;
    }

    public double right() {
        return anchor.getLastColumn() + anchor.getLastColumnOffset() / 1024.0;
    }

    public double bottom() {
        return anchor.getLastRow() + anchor.getLastRowOffset() / 256.0;
    }
}
