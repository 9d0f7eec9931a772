/*
 * Checks date, time and loan functions by entering each formula in A1 of a new CalcSheet and
 * reading the number back. Every call replaces the previous formula in A1. The cash-flow test also
 * fills A2:A7 so that range functions have data to read.
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;


/**
 * Date, time and financial functions calculated in cells of a book.
 */
class DateFunctionsTest
{
	private static double calc(CalcSheet book, String formula) throws Exception
	{
		book.setFormula(0, 0, formula);
		return book.getNumber(0, 0);
	}

	@Test
	void datesAreDaySerialsWithRollover() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals(43845, calc(book, "DATE(2020,1,15)"));
		// month 13 is January of the next year, day 0 the last day of the month before
		assertEquals(44197, calc(book, "DATE(2020,13,1)"));
		// Day 0 of March 2020 is 29 February, a leap day. From 43845 for 15 January, 16 days reach
		// 31 January, and 29 more days give 43890.
		assertEquals(43890, calc(book, "DATE(2020,3,0)"));
		assertEquals(2020, calc(book, "YEAR(43845)"));
		assertEquals(15, calc(book, "DAY(43845)"));
		assertEquals(43845, calc(book, "DATEVALUE(\"2020-01-15\")"));
	}

	@Test
	void weekdayCountsFromTheChosenStart() throws Exception
	{
		CalcSheet book = new CalcSheet();
		// 15 January 2020 was a Wednesday
		assertEquals(4, calc(book, "WEEKDAY(43845)"));
		// Start type 2 counts Monday as 1, so Wednesday is 3. Start type 9 below is not accepted
		// and gives an error result.
		assertEquals(3, calc(book, "WEEKDAY(43845,2)"));
		book.setFormula(0, 0, "WEEKDAY(43845,9)");
		// a formula with an error result has type -4
		assertEquals(-4, book.getType(0, 0));
	}

	@Test
	void timesAreFractionsOfADay() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals(0.5208333333333334, calc(book, "TIME(12,30,0)"), 1e-12);
		assertEquals(18, calc(book, "HOUR(0.75)"));
		assertEquals(0.5625, calc(book, "TIMEVALUE(\"1:30 PM\")"), 1e-12);
	}

	@Test
	void days360FollowsTheUsOrEuropeanRule() throws Exception
	{
		CalcSheet book = new CalcSheet();
		// Under the US rule, 29 February is the last day of February, so the start day becomes 30
		// and the end day 31 drops to 30, giving 30. The European rule (TRUE) keeps 29, giving 30
		// + 1 = 31.
		assertEquals(30, calc(book, "DAYS360(DATE(2020,2,29),DATE(2020,3,31))"));
		assertEquals(31, calc(book, "DAYS360(DATE(2020,2,29),DATE(2020,3,31),TRUE)"));
		assertEquals(2, calc(book, "DATEDIF(DATE(2020,3,15),DATE(2023,3,14),\"Y\")"));
	}

	@Test
	void loanAndCashFlowFunctions() throws Exception
	{
		CalcSheet book = new CalcSheet();
		assertEquals(-1037.0320893591636, calc(book, "PMT(0.08/12,10,10000)"), 1e-9);
		assertEquals(2581.4033740601362, calc(book, "FV(0.06/12,10,-200,-500,1)"), 1e-9);
		assertEquals(0.0077014724882016085, calc(book, "RATE(48,-200,8000)"), 1e-9);
		assertEquals(-66.66666666666667, calc(book, "IPMT(0.1/12,1,36,8000)"), 1e-9);
		assertEquals(22.1225472, calc(book, "DDB(2400,300,10,10)"), 1e-6);
		// The rate 1 − 0.1^(1/6) rounds to 0.319, and the first year has only 7 months: 1000000 ×
		// 0.319 × 7/12 = 186083.33.
		assertEquals(186083.33333333334, calc(book, "DB(1000000,100000,6,1,7)"), 1e-6);
	}

	@Test
	void irrAndNpvOverCashFlows() throws Exception
	{
		CalcSheet book = new CalcSheet();
		double[] flows = { -70000, 12000, 15000, 18000, 21000, 26000 };
		for (int i = 0; i < flows.length; i++)
			book.setNumber(i + 1, 0, flows[i]);
		assertEquals(0.08663094803653162, calc(book, "IRR(A2:A7)"), 1e-9);
		// NPV discounts its first value by one period, so the undiscounted initial flow A2 is
		// added outside the call. At the IRR the total is zero.
		assertEquals(0.0, calc(book, "NPV(IRR(A2:A7),A3:A7)+A2"), 1e-6);
		// When every flow is positive, no rate brings the value to zero.
		book.setFormula(0, 0, "IRR(A3:A7)");
		assertEquals("#NUM!", book.getText(0, 0));
	}
}
