/*
 * Exercises CellArray, a row of cells addressed by index, through its sizing, scanning and copying
 * methods. Tests build rows from plain cells made by number and check the count, the allocated
 * size and which cell objects end up at each index.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.formula.FormulaCell;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CopyContext;

import org.junit.jupiter.api.Test;

class CellArrayTest {

    private static Cell number(double v) {
        Cell c = new Cell(null, null);
        c.setNumber(v);
        return c;
    }

    @Test
    void ensureCapacityTakesAnIndexAndNeverShrinks() {
        CellArray row = new CellArray(null);
        // ensureCapacity takes the highest index needed, so index 4 gives a count of 5 and a last
        // index of 4. getSize is the allocated length and may be larger.
        row.ensureCapacity(4, false);
        assertEquals(5, row.getCount());
        assertEquals(4, row.getLastIndex());
        assertTrue(row.getSize() >= 5);

        // A lower index leaves the count at 5. Reading index 9, past the count, gives null rather
        // than failing.
        row.ensureCapacity(2, false);
        assertEquals(5, row.getCount());
        assertNull(row.getCell(9));
    }

    @Test
    void arrayOperationsSizeByCountNotByIndex() {
        // set() and shrink() size the row themselves; they must not go through the index-taking
        // ensureCapacity of the row
        CellArray row = new CellArray(null);
        Cell c = number(1);
        row.set(2, c);
        assertEquals(3, row.getCount());
        assertSame(c, row.getCell(2));

        row.set(6, null);
        assertEquals(7, row.getCount());
        // shrink cuts the count back to one past the last filled index. set(6, null) raised the
        // count to 7, but index 2 holds the last cell, so count and size both become 3.
        row.shrink();
        assertEquals(3, row.getCount());
        assertEquals(3, row.getSize());
    }

    @Test
    void filledIndexesSkipMissingAndEmptyCells() {
        CellArray row = new CellArray(null);
        // An empty row reports -1 from both scans. Cells without a value, as at 1 and 5, are
        // skipped, so the scans stop at the numbers at 2 and 4.
        assertEquals(-1, row.lastFilledIndex());
        assertEquals(-1, row.firstFilledIndex());

        row.ensureCapacity(5, false);
        row.setCell(1, new Cell(null, null));
        row.setCell(2, number(3));
        row.setCell(4, number(4));
        row.setCell(5, new Cell(null, null));
        assertEquals(2, row.firstFilledIndex());
        assertEquals(4, row.lastFilledIndex());
    }

    @Test
    void copyReusesCellsOfTheSameKindAndReplacesTheOthers() {
        CellArray source = new CellArray(null);
        source.ensureCapacity(3, false);
        source.setCell(0, number(1));
        source.setCell(1, number(2));
        source.setCell(3, number(4));

        CellArray target = new CellArray(null);
        target.ensureCapacity(2, false);
        Cell same = number(9);
        FormulaCell other = new FormulaCell(null, null, 0, 1);
        other.setNumber(9);
        target.setCell(0, same);
        target.setCell(1, other);
        target.setCell(2, number(7));

        // The target takes the source's count of 4. Its plain cell at 0 is kept and given 1, and
        // the formula cell at 1 is replaced by a new plain cell. Index 2 becomes null where the
        // source has none, and index 3 gets a copy rather than the source's own cell.
        target.assignFrom(source, new CopyContext(), true);

        assertEquals(4, target.getCount());
        assertSame(same, target.getCell(0));
        assertEquals(1, target.getCell(0).getNumber());
        // a formula cell is not reused for a plain one
        assertNotSame(other, target.getCell(1));
        assertSame(Cell.class, target.getCell(1).getClass());
        assertEquals(2, target.getCell(1).getNumber());
        assertNull(target.getCell(2));
        assertNotSame(source.getCell(3), target.getCell(3));
        assertEquals(4, target.getCell(3).getNumber());
    }
}
