/*
 * Checks how CellAddress writes cell references into a CharBuffer, in A1 style with dollar signs
 * on absolute parts and in R1C1 style relative to a base cell.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.util.CharBuffer;
import org.junit.jupiter.api.Test;

class CellAddressTest {

    private static String a1(int row, int col, boolean absRow, boolean absCol) {
        CharBuffer buf = new CharBuffer();
        CellAddress.append(row, col, absRow, absCol, buf);
        return buf.toString();
    }

    @Test
    void a1AddressesCarryDollarsOnAbsoluteParts() {
        assertEquals("A1", a1(0, 0, false, false));
        // Row and column are zero-based: row 9 prints as 10, and column 27 as AB once A to Z have
        // used 0 to 25.
        assertEquals("$AB$10", a1(9, 27, true, true));
        assertEquals("Z$3", a1(2, 25, true, false));
        assertEquals("XFD1048576", a1(1048575, 16383, false, false));
    }

    @Test
    void r1c1AddressesWriteRelativePartsAsOffsets() {
        CharBuffer buf = new CharBuffer();
        // The last two arguments are the base row and column: row 4 against base 2 gives R[2], and
        // absolute column 2 prints one-based as C3.
        CellAddress.appendRelative(4, 2, false, true, buf, 2, 0);
        assertEquals("R[2]C3", buf.toString());
        buf = new CharBuffer();
        CellAddress.appendRelative(2, 0, false, false, buf, 2, 3);
        // A zero row offset drops the brackets, leaving a bare R.
        assertEquals("RC[-3]", buf.toString());
    }
}
