/*
 * Checks that formulas pointing at other sheets follow those sheets, not their indexes, when
 * sheets are inserted or deleted or the book is written. dataOtherCalc builds the shared starting
 * book: Data!A1=5 and Other!A1=7. Calc!A1 is Data!A1*2, giving 10, and Calc!A2 is
 * SUM(Data:Other!A1), giving 12. Every test starts from its own copy of that book.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.selnotia.WorkBook;

/**
 * Formulas on other sheets as sheets are inserted and deleted through a WorkBook.
 */
class SheetReferenceJobsTest
{
	/** Sheets Data, Other and Calc; Calc holds Data!A1*2 and SUM(Data:Other!A1). */
	private static WorkBook dataOtherCalc() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setSheetName(0, "Data");
		book.setSheetName(1, "Other");
		book.setSheetName(2, "Calc");
		book.setNumber(0, 0, 0, 5);
		book.setNumber(1, 0, 0, 7);
		book.setFormula(2, 0, 0, "Data!A1*2");
		book.setFormula(2, 1, 0, "SUM(Data:Other!A1)");
		return book;
	}

	@Test
	@Timeout(5)
	void aSheetInsertedBeforeKeepsTheFormulaOnItsSheet() throws Exception
	{
		WorkBook book = dataOtherCalc();
		// One sheet inserted at index 0 pushes Data to 1 and Calc to 3. The formula text stays the
		// same, and a new value in Data!A1, now sheet 1, changes the result to 6*2=12.
		book.insertSheets(0, 1);
		assertEquals("Data!A1*2", book.getFormula(3, 0, 0));
		assertEquals(10, book.getNumber(3, 0, 0));
		book.setNumber(1, 0, 0, 6);
		assertEquals(12, book.getNumber(3, 0, 0));
	}

	@Test
	@Timeout(5)
	void aDeletedSheetTurnsTheFormulaToRef() throws Exception
	{
		WorkBook book = dataOtherCalc();
		// Removing Data leaves Calc at index 1. The single reference turns into #REF!, and the 3D
		// range shrinks to Other alone, so the sum is 7.
		book.deleteSheets(0, 1);
		assertEquals("#REF!A1*2", book.getFormula(1, 0, 0));
		assertEquals("SUM(Other!A1)", book.getFormula(1, 1, 0));
		assertEquals("#REF!", book.getText(1, 0, 0));
		assertEquals(7, book.getNumber(1, 1, 0));
	}

	@Test
	@Timeout(5)
	void aThreeDimensionalSumTakesASheetInsertedInsideItsSpan() throws Exception
	{
		WorkBook book = dataOtherCalc();
		// The new sheet lands at index 1, between Data and Other, so it falls inside the span:
		// 5+100+7=112.
		book.insertSheets(1, 1);
		book.setNumber(1, 0, 0, 100);
		assertEquals("SUM(Data:Other!A1)", book.getFormula(3, 1, 0));
		assertEquals(112, book.getNumber(3, 1, 0));
	}

	/** A write (xls, then xlsx on a fresh book) must leave later references to any sheet intact. */
	@Test
	@Timeout(10)
	void aFormulaSetAfterTheBookWasWrittenKeepsItsSheet() throws Exception
	{
		// Each pass uses a fresh book, .xls first and then .xlsx. Sheet2!C5 is sheet 1, row 4,
		// column 2, so the expected results are 7 and 100*2=200.
		for (boolean xlsx : new boolean[] { false, true })
		{
			WorkBook book = new WorkBook();
			book.setNumSheets(3);
			book.setNumber(1, 4, 2, 7);
			book.setNumber(2, 4, 2, 100);
			if (xlsx)
				book.writeXLSX(new ByteArrayOutputStream());
			else
				book.write(new ByteArrayOutputStream());
			book.setFormula(0, 1, 1, "SUM(Sheet2!C5)");
			book.setFormula(0, 2, 1, "Sheet3!C5*2");
			assertEquals("SUM(Sheet2!C5)", book.getFormula(0, 1, 1), xlsx ? "xlsx" : "xls");
			assertEquals("Sheet3!C5*2", book.getFormula(0, 2, 1), xlsx ? "xlsx" : "xls");
			assertEquals(7, book.getNumber(0, 1, 1), xlsx ? "xlsx" : "xls");
			assertEquals(200, book.getNumber(0, 2, 1), xlsx ? "xlsx" : "xls");
		}
	}
}
