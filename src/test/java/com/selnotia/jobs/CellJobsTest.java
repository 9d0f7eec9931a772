/*
 * Checks cell access on a new WorkBook by reference text, by row and column, and by sheet, as well
 * as tabbed input, clearing, iteration and reference formatting.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Cells and formulas as a user enters them on a new WorkBook.
 */
class CellJobsTest
{
	@Test
	void cellsAreReachedByReferenceAndBySheet() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setText("B2", "Hi");
		book.setNumber("C3", 2.5);
		// The first argument is the sheet: "other" goes to row 4, column 0 of sheet 1, and the
		// same cell on sheet 0 stays empty.
		book.setText(1, 4, 0, "other");
		assertEquals("Hi", book.getText(1, 1));
		assertEquals(2.5, book.getNumber(2, 2));
		assertEquals("Hi", book.getText("B2"));
		assertEquals(WorkBook.TypeText, book.getType(1, 1));
		assertEquals("other", book.getText(1, 4, 0));
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 4, 0));
		// Only sheets 0 and 1 exist, so sheet 5 throws.
		assertThrows(Exception.class, () -> book.getText(5, 0, 0));
		assertThrows(Exception.class, () -> book.setNumber(-1, 0, 1));
	}

	@Test
	void tabbedTextFillsRowsAndColumns() throws Exception
	{
		WorkBook book = new WorkBook();
		// Tabs move to the next column and newlines to the next row, starting at row 2, column 1.
		// "2" becomes a number.
		book.setTabbedText(2, 1, false, "a\t1\nb\t2");
		assertEquals("a", book.getText(2, 1));
		assertEquals("b", book.getText(3, 1));
		assertEquals(2, book.getNumber(3, 2));
	}

	@Test
	void clearedRangeLeavesItsNeighbours() throws Exception
	{
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setNumber(r, 0, r + 1);
		book.setFormula(0, 1, "A3*2");
		// Clearing A1:B2 empties A1 and the formula in B1, but A3 keeps 3.
		book.clearRange(0, 0, 1, 1);
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 0));
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 1));
		assertEquals(3, book.getNumber(2, 0));
	}

	@Test
	void iterationSettlesACircularFormula() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setIterationEnabled(true);
		book.setIterationMax(100);
		book.setIterationMaxChange(0.0001);
		book.setFormula(0, 0, "A1/2+1");
		book.recalc();
		// x = x/2 + 1 settles at 2, with the change halving on each pass until it is below 0.0001.
		assertEquals(2, book.getNumber(0, 0), 0.01);
	}

	@Test
	void formulaTextIsCalculatedAndCellsNamed() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1.5);
		book.setFormula(0, 1, "A1*4");
		// 1.5 × 4 = 6, read back as text.
		assertEquals("6", book.getText(0, 1, true));
		assertEquals("B1", book.formatRCNr(0, 1, false));
		assertEquals("$B$1", book.formatRCNr(0, 1, true));
	}
}
