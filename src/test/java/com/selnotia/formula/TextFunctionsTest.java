/*
 * Checks text functions by entering each formula in A1 of a new CalcSheet and reading the result
 * as text. The text helper shows numbers and logicals as text too, for example "3" and "FALSE".
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;


/**
 * Text functions calculated in cells of a book.
 */
class TextFunctionsTest
{
	private static String text(CalcSheet book, String formula) throws Exception
	{
		book.setFormula(0, 0, formula);
		return book.getText(0, 0);
	}

	@Test
	void piecesOfText() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals("ab", text(book, "LEFT(\"abc\",2)"));
		assertEquals("c", text(book, "RIGHT(\"abc\")"));
		// A length running past the end is cut to the text. A start beyond the end gives empty
		// text, and a start of 0 gives #VALUE!.
		assertEquals("bc", text(book, "MID(\"abc\",2,5)"));
		assertEquals("", text(book, "MID(\"abc\",9,1)"));
		assertEquals("#VALUE!", text(book, "MID(\"abc\",0,1)"));
		assertEquals("3", text(book, "LEN(\"abc\")"));
	}

	@Test
	void cleaningAndCase() throws Exception
	{
		CalcSheet book = new CalcSheet();
		// TRIM removes spaces at both ends and shrinks each inner run to one space.
		assertEquals("a b", text(book, "TRIM(\"  a   b \")"));
		assertEquals("Hello World", text(book, "PROPER(\"hello wORLD\")"));
		assertEquals("ABC", text(book, "UPPER(\"abc\")"));
		assertEquals("ab", text(book, "CLEAN(\"a\"&CHAR(7)&\"b\")"));
		assertEquals("A", text(book, "CHAR(65)"));
		assertEquals("65", text(book, "CODE(\"A\")"));
	}

	@Test
	void findIsExactSearchTakesWildcards() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals("#VALUE!", text(book, "FIND(\"B\",\"abc\")"));
		// SEARCH ignores case, unlike FIND above, which finds no "B" in "abc".
		assertEquals("2", text(book, "SEARCH(\"B\",\"abc\")"));
		// Here "?" stands for one character, so "c?e" matches "cde" at position 3.
		assertEquals("3", text(book, "SEARCH(\"c?e\",\"abcde\")"));
		// The search begins at position 3, so the "a" at position 2 is passed over.
		assertEquals("4", text(book, "FIND(\"a\",\"banana\",3)"));
	}

	@Test
	void replacingAndRepeating() throws Exception
	{
		CalcSheet book = new CalcSheet();
		// The fourth argument replaces only the first "."; without it, every "." is replaced.
		assertEquals("a-b.c", text(book, "SUBSTITUTE(\"a.b.c\",\".\",\"-\",1)"));
		assertEquals("a-b-c", text(book, "SUBSTITUTE(\"a.b.c\",\".\",\"-\")"));
		assertEquals("aXYd", text(book, "REPLACE(\"abcd\",2,2,\"XY\")"));
		assertEquals("ababab", text(book, "REPT(\"ab\",3)"));
		assertEquals("x1y", text(book, "CONCATENATE(\"x\",1,\"y\")"));
		assertEquals("FALSE", text(book, "EXACT(\"a\",\"A\")"));
	}

	@Test
	void numbersToTextAndBack() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals("1,234.57", text(book, "TEXT(1234.567,\"#,##0.00\")"));
		assertEquals("50%", text(book, "TEXT(0.5,\"0%\")"));
		assertEquals("2020-01-15", text(book, "TEXT(43845,\"yyyy-mm-dd\")"));
		assertEquals("1,234.6", text(book, "FIXED(1234.567,1)"));
		// A negative amount is shown in parentheses with two decimals and thousands separators.
		assertEquals("($1,234.50)", text(book, "DOLLAR(-1234.5)"));
		book.setFormula(0, 0, "VALUE(\"1,234.5\")");
		assertEquals(1234.5, book.getNumber(0, 0));
		assertEquals("#VALUE!", text(book, "VALUE(\"abc\")"));
	}
}
