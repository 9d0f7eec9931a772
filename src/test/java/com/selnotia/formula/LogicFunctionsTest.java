/*
 * Checks logical and information functions by entering each formula in A1 of a new CalcSheet and
 * reading the result as text. A logical or error result comes back as its name, for example
 * "FALSE" or "#VALUE!".
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;


/**
 * Logical and information functions calculated in cells of a book.
 */
class LogicFunctionsTest
{
	/**
	 * Always overwrites A1, so test data is kept in other cells.
	 */
	private static String text(CalcSheet book, String formula) throws Exception
	{
		book.setFormula(0, 0, formula);
		return book.getText(0, 0);
	}

	@Test
	void ifChoosesTheBranchAndDefaultsToFalse() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals("b", text(book, "IF(1>2,\"a\",\"b\")"));
		book.setFormula(0, 0, "IF(FALSE,1)");
		// a formula with a logical result has type -3
		assertEquals(-3, book.getType(0, 0));
		assertEquals("FALSE", book.getText(0, 0));
	}

	@Test
	void andOrSkipTextInRangesButNeedAValue() throws Exception
	{
		CalcSheet book = new CalcSheet();
		book.setFormula(1, 0, "TRUE()");
		book.setText(2, 0, "x");
		// A2 is TRUE and the text in A3 is skipped, so AND sees only TRUE.
		assertEquals("TRUE", text(book, "AND(A2:A3)"));
		assertEquals("FALSE", text(book, "OR(1=2,NOT(TRUE))"));
		// empty cells alone give no logical value at all
		assertEquals("#VALUE!", text(book, "OR(B5:B6)"));
		// text written in the call must read as a logical
		assertEquals("#VALUE!", text(book, "AND(\"maybe\")"));
	}

	@Test
	void chooseAndIfErrorPickValues() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals("b", text(book, "CHOOSE(2,\"a\",\"b\",\"c\")"));
		assertEquals("#VALUE!", text(book, "CHOOSE(4,\"a\",\"b\",\"c\")"));
		assertEquals("none", text(book, "IFERROR(1/0,\"none\")"));
		assertEquals("7", text(book, "IFERROR(7,\"none\")"));
	}

	@Test
	void informationFunctionsTellTheKindOfValue() throws Exception
	{
		CalcSheet book = new CalcSheet();
		book.setNumber(1, 1, 5);
		assertEquals("TRUE", text(book, "ISBLANK(B9)"));
		assertEquals("FALSE", text(book, "ISNUMBER(\"1\")"));
		assertEquals("TRUE", text(book, "ISNUMBER(B2)"));
		// ISERR excludes #N/A, while ISERROR counts every error.
		assertEquals("FALSE", text(book, "ISERR(NA())"));
		assertEquals("TRUE", text(book, "ISERROR(NA())"));
		assertEquals("TRUE", text(book, "ISREF(B2)"));
		assertEquals("2", text(book, "ERROR.TYPE(1/0)"));
		// 1 is not an error, so ERROR.TYPE has no code to give and returns #N/A.
		assertEquals("#N/A", text(book, "ERROR.TYPE(1)"));
		assertEquals("2", text(book, "TYPE(\"a\")"));
		assertEquals("0", text(book, "N(\"a\")"));
	}
}
