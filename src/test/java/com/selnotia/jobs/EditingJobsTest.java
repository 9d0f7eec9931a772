/*
 * Checks editing rules as the user meets them. Manual recalculation leaves formulas stale until
 * recalc is called. A protected sheet refuses changes to locked cells and allows only the row or
 * column shifts its protection flags name; a refused edit leaves the cell as it was.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

/**
 * Editing jobs on a new WorkBook as its user reaches them.
 */
class EditingJobsTest
{
	@Test
	void recalcCalculatesABookWithoutAutomaticRecalc() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setFormula(0, 1, "A1*2");
		// With auto recalc off, setting A1 to 5 leaves B1 at its old 2 until recalc, which then
		// gives 5 * 2 = 10.
		book.setAutoRecalc(false);
		book.setNumber(0, 0, 5);
		book.recalc();
		assertEquals(10, book.getNumber(0, 1));
	}

	@Test
	void aProtectedSheetRefusesEditsToLockedCells() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		// B1 is unlocked before protection is turned on; cells keep the default locked state, so
		// A1 stays locked.
		RangeStyle open = book.getRangeStyle(0, 1, 0, 1);
		open.setLocked(false);
		book.setRangeStyle(open, 0, 1, 0, 1);
		book.setSheetProtected(0, true, "pw");
		// Setting a number, entering text and clearing all throw on locked A1, and A1 keeps its 1.
		assertThrows(Exception.class, () -> book.setNumber(0, 0, 5));
		assertThrows(Exception.class, () -> book.setEntry(0, 0, "9"));
		assertThrows(Exception.class, () -> book.clearRange(0, 0, 0, 0));
		book.setNumber(0, 1, 5);
		assertEquals(1, book.getNumber(0, 0));
		assertEquals(5, book.getNumber(0, 1));
	}

	@Test
	void aProtectedSheetShiftsCellsOnlyWhereItsProtectionAllows() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(1, 0, 7);
		// The flag allows inserting rows only, so deleting a row and inserting a column throw and
		// A2 keeps its 7.
		book.setSheetProtected(0, WorkBook.sheetProtectionAllowInsertRows, "pw");
		assertThrows(Exception.class, () -> book.deleteRange(0, 0, 0, 0, WorkBook.ShiftRows));
		assertThrows(Exception.class, () -> book.insertRange(0, 0, 0, 0, WorkBook.ShiftColumns));
		assertEquals(7, book.getNumber(1, 0));
		// Inserting one row at the top is allowed and pushes the 7 from A2 down to A3.
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		assertEquals(7, book.getNumber(2, 0));
	}
}
