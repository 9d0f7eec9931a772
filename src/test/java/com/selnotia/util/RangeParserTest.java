/*
 * Tests RangeParser, which turns A1-style references into zero-based coordinates. Sheet names and
 * dollar signs are ignored. Whole-row and whole-column ranges run to the sheet limits, and
 * references it cannot read raise InvalidArgumentException.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.ss.CellAddress;
import com.selnotia.ss.CellRange;

class RangeParserTest {
    private final RangeParser parser = new RangeParser();

    @Test
    void cellReferencesAreZeroBasedAndIgnoreDollarsAndSheet() throws Exception {
        // The quoted sheet name and the dollar signs are dropped, and only the cell part counts.
        CellAddress cell = parser.parseCell("'My Sheet'!$AB$12");
        assertEquals(11, cell.getRow());
        // Columns count from A = 0 to Z = 25, then AA = 26, so AB is 27; row 12 becomes 11.
        assertEquals(27, cell.getCol());
    }

    @Test
    void wholeRowsAndColumnsRunToTheSheetEdge() throws Exception {
        // A range of columns only covers every row, from 0 up to CellRange.MAX_ROW.
        RowTarget cols = parser.parseRange("B:D");
        assertEquals(0, cols.getRow1());
        assertEquals(CellRange.MAX_ROW, cols.getRow2());
        assertEquals(1, cols.getCol1());
        assertEquals(3, cols.getCol2());
        // Rows 2 through 5 become 1 through 4, and the columns span to CellRange.MAX_COL.
        RowTarget rows = parser.parseRange("2:5");
        assertEquals(1, rows.getRow1());
        assertEquals(4, rows.getRow2());
        assertEquals(CellRange.MAX_COL, rows.getCol2());
    }

    @Test
    void malformedReferencesAreRejected() {
        // The second half of the range is a bare column, which doesn't fit a range that starts at
        // a cell.
        assertThrows(InvalidArgumentException.class, () -> parser.parseRange("A1:C"));
        // Row numbers start at 1, so row 0 has no zero-based index.
        assertThrows(InvalidArgumentException.class, () -> parser.parseCell("A0"));
        // The column letters lie beyond the columns the parser accepts.
        assertThrows(InvalidArgumentException.class, () -> parser.parseCell("XFE1"));
    }
}
