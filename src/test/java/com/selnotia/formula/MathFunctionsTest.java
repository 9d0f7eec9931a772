/*
 * Checks math functions by entering each formula in A1 of a new CalcSheet. The error helper also
 * requires that the cell's type is the error type before it returns the error text.
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;


/**
 * Mathematical functions calculated in cells of a book.
 */
class MathFunctionsTest
{
	private static double calc(CalcSheet book, String formula) throws Exception
	{
		book.setFormula(0, 0, formula);
		return book.getNumber(0, 0);
	}

	/**
	 * Passes the formula as the assertion message, so a failure names the formula that did not
	 * give an error.
	 */
	private static String error(CalcSheet book, String formula) throws Exception
	{
		book.setFormula(0, 0, formula);
		// a formula cell's type is its result type, negated: -4 for an error
		assertEquals(-4, book.getType(0, 0), formula);
		return book.getText(0, 0);
	}

	@Test
	void sumOfCellsAndValues() throws Exception
	{
		CalcSheet book = new CalcSheet();
		book.setNumber(1, 0, 2);
		book.setNumber(2, 0, 3);
		book.setText(3, 0, "text");
		// The text in A4 is skipped: 2 + 3 + 10 = 15.
		assertEquals(15, calc(book, "SUM(A2:A4,10)"));
	}

	@Test
	void roundingWorksOnTheDecimalValue() throws Exception
	{
		CalcSheet book = new CalcSheet();
		// 1.005 is slightly below 1.005 in binary, but it rounds as written
		assertEquals(1.01, calc(book, "ROUND(1.005,2)"));
		// Halves round away from zero, so −2.5 becomes −3.
		assertEquals(-3, calc(book, "ROUND(-2.5,0)"));
		assertEquals(1200, calc(book, "ROUND(1234,-2)"));
		assertEquals(-1.9, calc(book, "ROUNDDOWN(-1.99,1)"));
		assertEquals(1.3, calc(book, "ROUNDUP(1.21,1)"));
		assertEquals(-2, calc(book, "TRUNC(-2.7)"));
	}

	@Test
	void modTakesTheSignOfTheDivisor() throws Exception
	{
		CalcSheet book = new CalcSheet();
		// The result follows the sign of the divisor. For MOD(-3,2), −3 − 2 × floor(−1.5) = −3 + 4
		// = 1. For MOD(3,-2), 3 − (−2) × (−2) = −1.
		assertEquals(1, calc(book, "MOD(-3,2)"));
		assertEquals(-1, calc(book, "MOD(3,-2)"));
		assertEquals("#DIV/0!", error(book, "MOD(1,0)"));
	}

	@Test
	void ceilingAndFloorGoToMultiples() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals(3, calc(book, "CEILING(2.5,1)"));
		// A negative significance rounds a negative number toward zero: −2.5 becomes −2.
		assertEquals(-2, calc(book, "FLOOR(-2.5,-2)"));
		assertEquals(0.3, calc(book, "FLOOR(0.3,0.1)"));
		assertEquals("#NUM!", error(book, "CEILING(2.5,-1)"));
		assertEquals(-3, calc(book, "FLOOR.MATH(-2.5)"));
		// A nonzero mode sends negative numbers toward zero.
		assertEquals(-2, calc(book, "FLOOR.MATH(-2.5,1,1)"));
		assertEquals(-2, calc(book, "CEILING.PRECISE(-2.5)"));
	}

	@Test
	void evenAndOddRoundAwayFromZero() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals(-2, calc(book, "EVEN(-1)"));
		assertEquals(3, calc(book, "ODD(2)"));
		assertEquals(1, calc(book, "ODD(0)"));
	}

	@Test
	void argumentsOutsideTheDomainGiveErrors() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals("#NUM!", error(book, "SQRT(-1)"));
		assertEquals("#NUM!", error(book, "LN(0)"));
		assertEquals("#NUM!", error(book, "ACOS(2)"));
		// Base 1 has a logarithm of 0, which becomes the divisor.
		assertEquals("#DIV/0!", error(book, "LOG(8,1)"));
		assertEquals("#DIV/0!", error(book, "COT(0)"));
		assertEquals("#VALUE!", error(book, "ABS(\"x\")"));
		assertEquals(3, calc(book, "LOG(8,2)"));
		// The fractional part is dropped before the factorial: 5! = 120.
		assertEquals(120, calc(book, "FACT(5.9)"));
	}

	@Test
	void powerAndAngleConversion() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals(1024, calc(book, "POWER(2,10)"));
		assertEquals(Math.PI, calc(book, "RADIANS(180)"), 1e-12);
		assertEquals(180, calc(book, "DEGREES(PI())"), 1e-12);
		assertEquals(Math.PI / 4, calc(book, "ATAN2(1,1)"), 1e-12);
	}

	@Test
	void baseAndDecimalConvertBetweenRadixes() throws Exception
	{
		CalcSheet book = new CalcSheet();
		book.setFormula(0, 0, "BASE(255,16,4)");
		// The third argument pads the result with zeros to 4 digits.
		assertEquals("00FF", book.getText(0, 0));
		assertEquals(255, calc(book, "DECIMAL(\"ff\",16)"));
		assertEquals("#NUM!", error(book, "DECIMAL(\"G\",16)"));
	}
}
