package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Formula results as a user reads them from a new WorkBook, against the functions' definitions.
 */
class FormulaResultsTest
{
	private static double calc(WorkBook book, String formula) throws Exception
	{
		book.setFormula(9, 9, formula);
		book.recalc();
		return book.getNumber(9, 9);
	}

	@Test
	void sumProductTakesItsArgumentsAsArrays() throws Exception
	{
		WorkBook book = new WorkBook();
		for (int r = 0; r < 5; r++)
		{
			book.setNumber(r, 0, r + 1);
			book.setNumber(r, 2, (r + 1) * 10);
		}
		assertEquals(120, calc(book, "SUMPRODUCT((A1:A5>2)*C1:C5)"));
	}

	@Test
	void aFunctionOfOneValueIsCalculatedForEachElementOfAnArray() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 1, "apple");
		book.setText(1, 1, "fig");
		assertEquals(8, calc(book, "SUMPRODUCT(LEN(B1:B2))"));
		book.setArrayFormula(0, 4, 0, 4, "SUM(LEN(B1:B2)*2)");
		book.recalc();
		assertEquals(16, book.getNumber(0, 4));
	}

	@Test
	void anArrayConditionChoosesElementByElement() throws Exception
	{
		WorkBook book = new WorkBook();
		for (int r = 0; r < 5; r++)
		{
			book.setNumber(r, 0, r + 1);
			book.setNumber(r, 2, (r + 1) * 10);
		}
		book.setArrayFormula(0, 4, 0, 4, "SUM(IF(A1:A5>2,C1:C5))");
		book.setArrayFormula(1, 4, 1, 4, "SUM(IF(A1:A5>2,C1:C5,1))");
		book.recalc();
		assertEquals(120, book.getNumber(0, 4));
		assertEquals(122, book.getNumber(1, 4));
	}

	@Test
	void valueReadsADecimalNumberAsANumber() throws Exception
	{
		assertEquals(12.5, calc(new WorkBook(), "VALUE(\"12.5\")"));
	}

	@Test
	void switchingToManualKeepsWhatAutomaticModeCalculated() throws Exception
	{
		WorkBook entered = new WorkBook();
		entered.setNumber(0, 0, 1);
		entered.setFormula(0, 1, "A1*2");
		entered.setAutoRecalc(false);
		assertEquals(2, entered.getNumber(0, 1));

		WorkBook changed = new WorkBook();
		changed.setNumber(0, 0, 1);
		changed.setFormula(0, 1, "A1*2");
		assertEquals(2, changed.getNumber(0, 1));
		changed.setNumber(0, 0, 5);
		changed.setAutoRecalc(false);
		assertEquals(10, changed.getNumber(0, 1));
	}
}
