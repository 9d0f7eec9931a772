/*
 * Copies, shifts and fills cells of new WorkBooks, then checks the formulas and their values.
 * Relative references must move with a copy, and inserted or deleted cells must shift their
 * neighbours. Fill right must copy the first column across the selection. Copies between books,
 * with chosen parts or with none, must be calculated in the target book.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Ranges of a new WorkBook copied, shifted and filled.
 */
class RangeJobsTest
{
	@Test
	void copiedFormulaFollowsItsNewPlace() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 3);
		book.setFormula(0, 1, "A1*2");
		book.setNumber(5, 0, 10);
		// The target (row 5, col 1) comes first, then the source (row 0, col 1). Moved five rows,
		// A1*2 becomes A6*2 and gives 10*2 = 20, while the source keeps 3*2 = 6.
		book.copyRange(5, 1, 5, 1, 0, 1, 0, 1);
		assertEquals("A6*2", book.getFormula(5, 1));
		assertEquals(20, book.getNumber(5, 1));
		assertEquals(6, book.getNumber(0, 1));
	}

	@Test
	void insertedAndDeletedCellsShiftTheRest() throws Exception
	{
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setNumber(r, 0, r + 1);
		book.setFormula(0, 2, "SUM(A1:A3)");
		// A2 is inserted and the old A2:A3 move down, giving 1, empty, 2, 3. Deleting A1 then
		// shifts the column up to empty, 2, 3.
		book.insertRange(1, 0, 1, 0, WorkBook.ShiftVertical);
		assertEquals(WorkBook.TypeEmpty, book.getType(1, 0));
		assertEquals(2, book.getNumber(2, 0));
		assertEquals(3, book.getNumber(3, 0));
		book.deleteRange(0, 0, 0, 0, WorkBook.ShiftVertical);
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 0));
		assertEquals(3, book.getNumber(2, 0));
		// A shift code other than the ones WorkBook offers is refused.
		assertThrows(Exception.class, () -> book.deleteRange(0, 0, 0, 0, (short) 9));
	}

	@Test
	void fillRightRepeatsTheLeftCell() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(1, 0, 4);
		book.setFormula(2, 0, "A2+1");
		book.setSelection(1, 0, 2, 2);
		// Column A of rows 2 and 3 is copied across to C. The formula moves two columns, so A2+1
		// becomes C2+1 and gives 4 + 1 = 5.
		book.editCopyRight();
		assertEquals(4, book.getNumber(1, 2));
		assertEquals("C2+1", book.getFormula(2, 2));
		assertEquals(5, book.getNumber(2, 2));
	}

	@Test
	void formulaOnlyCopyKeepsTheFormula() throws Exception
	{
		WorkBook s = new WorkBook();
		s.setNumber(0, 0, 1);
		s.setNumber(0, 1, 2);
		s.setFormula(0, 2, "A1+B1");
		s.setNumber(3, 0, 3);
		s.setNumber(3, 1, 4);
		WorkBook o = new WorkBook();
		o.setNumber(4, 0, 10);
		o.setNumber(4, 1, 20);
		o.setNumber(5, 0, 5);
		o.setNumber(5, 1, 6);
		// Copies C1 of s into C5 of o. The formula moves four rows to A5+B5 and is calculated in o
		// as 10 + 20 = 30, even when only formulas are copied. The next copy, into row 6, gives 5
		// + 6 = 11 rather than the source's value of 3.
		o.copyRange(0, 4, 2, 4, 2, s, 0, 0, 2, 0, 2, WorkBook.CopyFormulas);
		o.copyRange(0, 5, 2, 5, 2, s, 0, 0, 2, 0, 2, WorkBook.CopyFormulas | WorkBook.CopyValues);
		assertEquals("A5+B5", o.getFormula(4, 2));
		assertEquals(30, o.getNumber(4, 2));
		assertEquals("A6+B6", o.getFormula(5, 2));
		assertEquals(11, o.getNumber(5, 2));
		s.copyRange(0, 3, 2, 3, 2, s, 0, 0, 2, 0, 2, WorkBook.CopyFormulas);
		assertEquals("A4+B4", s.getFormula(3, 2));
		assertEquals(7, s.getNumber(3, 2));
	}

	@Test
	void copyIntoACalculatedBookCalculatesTheCopy() throws Exception
	{
		// -1 and -2 select the overloads without a sheet and without flags; the other entries are
		// passed as flags. The target already holds a calculated formula, and every path must
		// calculate the copy to 30.
		int[] modes = { -1, -2, WorkBook.CopyAll, WorkBook.CopyFormulas };
		WorkBook s = null;
		for (int mode : modes) {
			s = new WorkBook();
			s.setNumber(0, 0, 1);
			s.setNumber(0, 1, 2);
			s.setFormula(0, 2, "A1+B1");
			assertEquals(3, s.getNumber(0, 2));
			WorkBook o = new WorkBook();
			o.setNumber(4, 0, 10);
			o.setNumber(4, 1, 20);
			o.setFormula(0, 0, "1+1");
			assertEquals(2, o.getNumber(0, 0));
			if (mode == -1)
				o.copyRange(4, 2, 4, 2, s, 0, 2, 0, 2);
			else if (mode == -2)
				o.copyRange(0, 4, 2, 4, 2, s, 0, 0, 2, 0, 2);
			else
				o.copyRange(0, 4, 2, 4, 2, s, 0, 0, 2, 0, 2, mode);
			assertEquals("A5+B5", o.getFormula(4, 2));
			assertEquals(30, o.getNumber(4, 2), "mode " + mode);
		}
		s.setNumber(3, 0, 3);
		s.setNumber(3, 1, 4);
		assertEquals(3, s.getNumber(0, 2));
		s.copyRange(0, 3, 2, 3, 2, s, 0, 0, 2, 0, 2);
		assertEquals(7, s.getNumber(3, 2));
		// C4 holds 7 from the copy just before. The formula moved one column right, B4+C4, gives 4
		// + 7 = 11.
		s.copyRange(0, 3, 3, 3, 3, s, 0, 0, 2, 0, 2, WorkBook.CopyFormulas | WorkBook.CopyFormats);
		assertEquals("B4+C4", s.getFormula(3, 3));
		assertEquals(11, s.getNumber(3, 3));
	}
}
