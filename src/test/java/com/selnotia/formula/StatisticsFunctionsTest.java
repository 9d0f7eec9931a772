/*
 * Checks worksheet statistics on a small CalcSheet. fill puts the two columns, a text cell and a
 * TRUE formula in place before each test. calc and text put a formula in row 9, column 9, outside
 * every range the formulas read, and then read back its number or error text. With mean 4, the
 * squared deviations of column A are 4, 0, 0, 0, 1, 1, summing to 6, and the spread and paired
 * results build on that.
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


/**
 * Statistical functions over A1:A6 = 2, 4, 4, 4, 5, 5 and B1:B6 = 1, 2, 3, 4, 5, 6, with text in
 * A7 and TRUE in A8.
 */
class StatisticsFunctionsTest
{
	/**
	 * Rebuilt by fill before every test.
	 */
	private CalcSheet book;

	@BeforeEach
	void fill() throws Exception
	{
		book = new CalcSheet();
		double[] a = { 2, 4, 4, 4, 5, 5 };
		for (int i = 0; i < a.length; i++) {
			book.setNumber(i, 0, a[i]);
			// Column B gets 1 to 6 from the loop counter.
			book.setNumber(i, 1, i + 1);
		}
		book.setText(6, 0, "n/a");
		book.setFormula(7, 0, "TRUE()");
	}

	private double calc(String formula) throws Exception
	{
		// Each call overwrites the same cell, so one formula's result never feeds the next.
		book.setFormula(9, 9, formula);
		return book.getNumber(9, 9);
	}

	private String text(String formula) throws Exception
	{
		book.setFormula(9, 9, formula);
		return book.getText(9, 9);
	}

	@Test
	void averagesAndCountsSkipTextInRanges() throws Exception
	{
		// 24 over the 6 numbers; the text and the TRUE from a formula are left out, as the COUNT
		// of 6 also shows.
		assertEquals(4, calc("AVERAGE(A1:A8)"));
		assertEquals(6, calc("COUNT(A1:A8)"));
		assertEquals(8, calc("COUNTA(A1:A8)"));
		// the A forms count text as 0 and TRUE as 1
		assertEquals(25.0 / 8, calc("AVERAGEA(A1:A8)"), 1e-12);
		// C1:C3 is empty, so there is nothing to divide by.
		assertEquals("#DIV/0!", text("AVERAGE(C1:C3)"));
		assertEquals(2, calc("MIN(A1:A8)"));
		assertEquals(5, calc("MAX(A1:A8,1)"));
	}

	@Test
	void spreadOfASampleAndOfAPopulation() throws Exception
	{
		// Sample variance is 6 / 5 = 1.2, and its root is 1.0954...; the population form is 6 / 6
		// = 1.
		assertEquals(1.0954451150103321, calc("STDEV(A1:A6)"), 1e-12);
		assertEquals(1.0, calc("STDEVP(A1:A6)"), 1e-12);
		assertEquals(1.2, calc("VAR(A1:A6)"), 1e-12);
		// A single value leaves n - 1 = 0.
		assertEquals("#DIV/0!", text("STDEV(5)"));
		assertEquals(6, calc("DEVSQ(A1:A6)"), 1e-12);
	}

	@Test
	void orderStatistics() throws Exception
	{
		// Sorted, the values are 2, 4, 4, 4, 5, 5: the middle pair is 4 and 4, and the second
		// largest is 5.
		assertEquals(4, calc("MEDIAN(A1:A6)"));
		assertEquals(4, calc("MODE(A1:A6)"));
		assertEquals(5, calc("LARGE(A1:A6,2)"));
		assertEquals(4, calc("SMALL(A1:A6,2)"));
		// Asking for the 7th of 6 values gives #NUM!.
		assertEquals("#NUM!", text("SMALL(A1:A6,7)"));
		// Position 0.1 * (6 - 1) = 0.5 lies halfway between 2 and 4.
		assertEquals(3, calc("PERCENTILE(A1:A6,0.1)"), 1e-12);
		assertEquals(1, calc("RANK(5,A1:A6)"));
	}

	@Test
	void pairedStatistics() throws Exception
	{
		// Around means 4 and 3.5, the cross products sum to 9 and B's squared deviations to 17.5.
		// That gives slope 9 / 17.5 = 0.514..., intercept 4 - 0.514... * 3.5 = 2.2, and
		// correlation 9 / sqrt(6 * 17.5).
		assertEquals(0.8783100656536799, calc("CORREL(A1:A6,B1:B6)"), 1e-12);
		assertEquals(0.5142857142857142, calc("SLOPE(A1:A6,B1:B6)"), 1e-12);
		assertEquals(2.2, calc("INTERCEPT(A1:A6,B1:B6)"), 1e-12);
		// Ranges of 6 and 5 cells cannot be paired.
		assertEquals("#N/A", text("CORREL(A1:A6,B1:B5)"));
		// 2*1 + 4*2 + 4*3 + 4*4 + 5*5 + 5*6 = 93.
		assertEquals(93, calc("SUMPRODUCT(A1:A6,B1:B6)"));
	}

	@Test
	void subtotalAndDistributions() throws Exception
	{
		// Code 9 sums to 24 and code 101 averages to 4.
		assertEquals(24, calc("SUBTOTAL(9,A1:A6)"));
		assertEquals(4, calc("SUBTOTAL(101,A1:A6)"));
		assertEquals(0.5, calc("NORMSDIST(0)"), 1e-12);
		assertEquals(10, calc("COMBIN(5,2)"));
		// (1 * 2 * 4 * 8) ^ (1/4) = 64 ^ 0.25.
		assertEquals(2.8284271247461903, calc("GEOMEAN(1,2,4,8)"), 1e-12);
	}

	// the book knows entry 91 (the new hypergeometric distribution) by no name, so a test name calls it
	private static final WorksheetFunction HYPGEOM_DIST = new WorksheetFunction((byte) 91, "HYPGEOMDISTENTRY", -1, 5, 5);

	@Test
	void cumulativeHypergeometricAddsEveryCountUpToX() throws Exception
	{
		HYPGEOM_DIST.setAllRefArgs();
		HYPGEOM_DIST.setAllAggregate();
		// 4 drawn from 20 with 8 successes: C(20,4) = 4845 draws; 495, 1760 and 1848 have 0, 1 and 2 successes
		assertEquals((495 + 1760 + 1848) / 4845.0, calc("HYPGEOMDISTENTRY(2,4,8,20,TRUE)"), 1e-12);
		// With TRUE the result adds the counts up to x, so x = 0 gives just 495; FALSE at x = 1
		// gives only that one count.
		assertEquals(495 / 4845.0, calc("HYPGEOMDISTENTRY(0,4,8,20,TRUE)"), 1e-12);
		assertEquals(1760 / 4845.0, calc("HYPGEOMDISTENTRY(1,4,8,20,FALSE)"), 1e-12);
		// 4 drawn from 10 with 8 successes hold at least 2 of them
		assertEquals(1, calc("HYPGEOMDISTENTRY(4,4,8,10,TRUE)"), 1e-12);
	}
}
