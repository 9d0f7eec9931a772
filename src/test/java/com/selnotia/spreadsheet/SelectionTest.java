/*
 * Builds a Selection spanning two sheets with two areas, checks its counts and combined bounds,
 * then clones it and shows the clone keeps its own area list when the original grows.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.util.CopyContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SelectionTest {

    @Test
    void spansTwoSheetsWithTheirAreasAndCopies() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        book.setSheetCount(2);
        Selection selection = new Selection(book.getSheetAt(0), new RowTarget(1, 1, 2, 3));
        selection.addSheet(book.getSheetAt(1));
        selection.addArea(new RowTarget(6, 0, 6, 0));

        assertEquals(2, selection.getSheetCount());
        assertSame(book.getSheetAt(1), selection.getSheet(1));
        assertEquals(2, selection.getAreaCount());
        // The guarded bounds cover both areas: rows 1..2, columns 1..3 and the single cell at row
        // 6, column 0 give rows 1..6 and columns 0..3.
        Bounds bounds = selection.getGuardedBounds();
        assertEquals(1, bounds.getMinRow());
        assertEquals(6, bounds.getMaxRow());
        assertEquals(0, bounds.getMinColumn());
        assertEquals(3, bounds.getMaxColumn());
        // With these two areas getSelectedCells throws.
        assertThrows(com.selnotia.util.InvalidArgumentException.class, selection::getSelectedCells);

        Selection copy = (Selection) selection.clone(new CopyContext());
        // Adding to the original after cloning must leave the copy with two areas.
        selection.addArea(new RowTarget(9, 9, 9, 9));
        assertEquals(2, copy.getSheetCount());
        assertEquals(2, copy.getAreaCount());
        RowTarget first = new RowTarget();
        // copyArea fills the given target with area 0, whose last column is 3.
        copy.copyArea(0, first);
        assertEquals(3, first.getLastCol());
        assertEquals(6, copy.getRangeBounds().getMaxRow());
    }
}
