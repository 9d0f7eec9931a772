/*
 * Checks CellFormatImpl, the format a Workbook hands out for a rectangle of cells. Setters stage
 * changes on the format object and apply writes them to the cells in the range; a format created
 * afterwards over a single cell reads back what that cell holds. The tests cover that apply leaves
 * attributes alone unless they were set, how edge and inside borders spread, range checks on
 * setters and on the rectangle, the colour byte order between the API and stored cells, number
 * format codes and merging.
 */
package com.selnotia.ss;

import com.selnotia.format.Color2;
import com.selnotia.util.InvalidArgumentException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CellFormatImplTest {

    /**
     * A fresh book for each test, so formats applied in one test never carry over.
     */
    private Workbook book;

    @BeforeEach
    void setUp() {
        book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
    }

    /** the range format of A1:B2, as Workbook.addChart hands it out (sheet 0, rows 0-1, cols 0-1) */
    private CellFormatImpl range(int row1, int col1, int row2, int col2) throws InvalidArgumentException {
        // Both corners are on sheet 0; a first corner below the second is refused.
        return book.createRangeFormat(0, row1, col1, 0, row2, col2);
    }

    @Test
    void onlyTheChangedPartsReachTheCells() throws Exception {
        CellFormatImpl bold = range(0, 0, 1, 1);
        bold.setFontBold(true);
        bold.apply();
        CellFormatImpl centered = range(0, 0, 0, 0);
        centered.setHorizontalAlignment((short) 2);
        centered.apply();

        CellFormatImpl a1 = range(0, 0, 0, 0);
        assertTrue(a1.isFontBold());
        assertEquals(2, a1.getHorizontalAlignment());
        CellFormatImpl b2 = range(1, 1, 1, 1);
        assertTrue(b2.isFontBold());
        // Centring A1 alone neither cleared B2's bold nor spread the alignment to it; 0 is the
        // untouched default.
        assertEquals(0, b2.getHorizontalAlignment());
    }

    @Test
    void edgeBordersGoOutsideAndInsideBordersBetweenTheCells() throws Exception {
        CellFormatImpl f = range(0, 0, 1, 0);
        f.setTopBorder((short) 1);
        f.setHorizontalInsideBorder((short) 2);
        f.apply();

        CellFormatImpl a1 = range(0, 0, 0, 0);
        assertEquals(1, a1.getTopBorder());
        // The inside horizontal border of A1:A2 lies between the two cells, so it lands on A1's
        // bottom and A2's top, while the top edge reaches only A1.
        assertEquals(2, a1.getBottomBorder());
        CellFormatImpl a2 = range(1, 0, 1, 0);
        assertEquals(2, a2.getTopBorder());
        assertEquals(0, a2.getBottomBorder());
    }

    @Test
    void valuesOutOfRangeAreRefused() throws Exception {
        CellFormatImpl f = range(0, 0, 0, 0);
        assertThrows(InvalidArgumentException.class, () -> f.setHorizontalAlignment((short) 7));
        assertThrows(InvalidArgumentException.class, () -> f.setTopBorder((short) 14));
        assertThrows(InvalidArgumentException.class, () -> f.setOrientation((short) 92));
        // Row 2 to row 1 is a reversed rectangle.
        assertThrows(InvalidArgumentException.class, () -> book.createRangeFormat(0, 2, 0, 0, 1, 0));
    }

    @Test
    void apiColorsAreBlueGreenRed() throws Exception {
        CellFormatImpl f = range(0, 0, 0, 0);
        f.setPatternForeground(new Color2(0x0000FF, 0x0000FF));
        f.setPattern((short) 1);
        f.apply();
        assertEquals(0x0000FF, range(0, 0, 0, 0).getPatternForeground().getValue());
        // Reading back through a range format gives 0x0000FF again, while the cell's own
        // foreground holds 0xFF0000, the low and high bytes swapped.
        assertEquals(0xFF0000, book.getSheetAt(0).getCell(0, 0).getFormat().foreground.getRgb());
    }

    @Test
    void numberFormatCodeIsReadBack() throws Exception {
        CellFormatImpl f = range(0, 0, 0, 0);
        f.getNumberFormat().setFormatString("0.00");
        f.apply();
        assertEquals("0.00", range(0, 0, 0, 0).getNumberFormat().getFormatString());
        // A quote opened but never closed makes the code invalid.
        assertThrows(InvalidArgumentException.class, () -> f.getNumberFormat().setFormatString("0.0\"unclosed"));
    }

    @Test
    void mergeAndUnmerge() throws Exception {
        CellFormatImpl f = range(0, 0, 1, 1);
        f.setMergeCells(true);
        f.apply();
        // B2, the far corner, belongs to the merged area; the same format object then unmerges it
        // on a second apply.
        assertNotNull(book.getSheetAt(0).getMergedCell(1, 1));
        f.setMergeCells(false);
        f.apply();
        assertNull(book.getSheetAt(0).getMergedCell(1, 1));
    }
}
