/*
 * Checks formula results as a WorkBook user sees them, mostly against worked values from each
 * function's definition. calc and text put a formula in row 9, column 9, recalculate the whole
 * book, then read the number or the displayed text. A test can therefore set cells first and then
 * ask several formulas in turn. Array formulas go through setArrayFormula into a one-cell range
 * and are recalculated before reading. One test instead checks which values survive a switch to
 * manual recalculation.
 */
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
		// Each call reuses the same cell, replacing the formula asked before.
		book.setFormula(9, 9, formula);
		// recalc runs before the read, so the result reflects the cells the test set.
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
		// A holds 1 to 5 and C holds 10 to 50. The comparison gives 0 or 1 per row, so only the
		// rows holding 3, 4 and 5 count: 30 + 40 + 50 = 120.
		assertEquals(120, calc(book, "SUMPRODUCT((A1:A5>2)*C1:C5)"));
	}

	@Test
	void aFunctionOfOneValueIsCalculatedForEachElementOfAnArray() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 1, "apple");
		book.setText(1, 1, "fig");
		// LEN over the two cells gives 5 and 3, summing to 8; in the array formula at E1 each is
		// doubled, giving 16.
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
		// Without an else value, rows failing the test drop out (120); with 1, the two rows
		// holding 1 and 2 add 1 each, giving 122.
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
		// Switching to manual right after entry still reports the result 1 * 2.
		entered.setAutoRecalc(false);
		assertEquals(2, entered.getNumber(0, 1));

		WorkBook changed = new WorkBook();
		changed.setNumber(0, 0, 1);
		changed.setFormula(0, 1, "A1*2");
		assertEquals(2, changed.getNumber(0, 1));
		// A1 changes to 5 while automatic mode is on, so the book already holds 10 before manual
		// mode starts, and it keeps that value.
		changed.setNumber(0, 0, 5);
		changed.setAutoRecalc(false);
		assertEquals(10, changed.getNumber(0, 1));
	}

	private static String text(WorkBook book, String formula) throws Exception
	{
		book.setFormula(9, 9, formula);
		book.recalc();
		return book.getText(9, 9);
	}

	@Test
	void conditionalAggregatesTakeEachCriterionOfAnArrayOnItsOwn() throws Exception
	{
		WorkBook book = new WorkBook();
		String[] keys = { "a", "b", "b", "b" };
		for (int r = 0; r < 4; r++)
		{
			book.setText(r, 0, keys[r]);
			book.setNumber(r, 1, (r + 1) * 10);
		}
		// "a" averages 10 and "b" (20+30+40)/3 = 30
		assertEquals(40, calc(book, "SUMPRODUCT(AVERAGEIF(A1:A4,{\"a\",\"b\"},B1:B4))"), 1e-9);
		assertEquals(40, calc(book, "SUM(AVERAGEIFS(B1:B4,A1:A4,{\"a\",\"b\"}))"), 1e-9);
		// COUNTIFS gives one count per criterion, 1 for a and 3 for b, so MAX and MIN pick them
		// apart.
		assertEquals(3, calc(book, "MAX(COUNTIFS(A1:A4,{\"a\",\"b\"}))"));
		assertEquals(1, calc(book, "MIN(COUNTIFS(A1:A4,{\"a\",\"b\"}))"));
		// blank criterion cells match "", so each sum cell beside one counts
		assertEquals(100, calc(book, "SUMIF(A11:A14,\"\",B1:B4)"));
		// A plain number in place of the average range gives #VALUE!.
		assertEquals("#VALUE!", text(book, "AVERAGEIF(A1:A4,\"a\",5)"));
	}

	@Test
	void textAndDateFunctionsFollowTheirDefinitions() throws Exception
	{
		WorkBook book = new WorkBook();
		// 7199.7 seconds round to 7200, two whole hours counted as elapsed hours.
		assertEquals("2:00:00", text(book, "TEXT(7199.7/86400,\"[h]:mm:ss\")"));
		// A format with no digit before the point still shows the integer part: 12.50.
		assertEquals("12.50", text(book, "TEXT(12.5,\".00\")"));
		// 5.6 seconds show as 0 minutes, 05 seconds and three decimal places.
		assertEquals("00:05.600", text(book, "TEXT(5.6/86400,\"mm:ss.000\")"));
		book.setText(0, 0, "a");
		book.setText(2, 0, "c");
		// FALSE keeps the empty A2, which gives two separators in a row.
		assertEquals("a,,c", text(book, "TEXTJOIN(\",\",FALSE,A1:A3)"));
		// 2021-01-15 to 2021-04-01 is 76 days; the 2020 start lies before its 29 February
		assertEquals(76, calc(book, "DATEDIF(DATE(2020,1,15),DATE(2021,4,1),\"YD\")"));
	}

	@Test
	void combinaOfZeroChosenFromZeroIsOne() throws Exception
	{
		WorkBook book = new WorkBook();
		// COMBINA(n, k) is C(n + k - 1, k), so 4 and 3 give C(6, 3) = 20, and the empty choice
		// from 0 counts as one. The huge case gives #NUM! rather than a value.
		assertEquals(1, calc(book, "COMBINA(0,0)"));
		assertEquals(20, calc(book, "COMBINA(4,3)"));
		assertEquals("#NUM!", text(book, "COMBINA(2000000000,2000000000)"));
	}

	@Test
	void aWeekendMaskStringMarksItsDaysFromMonday() throws Exception
	{
		WorkBook book = new WorkBook();
		// 1 January 2024 is a Monday
		assertEquals(10, calc(book, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,14),\"0000011\")"));
		assertEquals(12, calc(book, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,14),\"1000000\")"));
		// One working day after Friday 5 January skips the weekend to Monday 8 January, 3 days on.
		assertEquals(3, calc(book, "WORKDAY.INTL(DATE(2024,1,5),1,\"0000011\")-DATE(2024,1,5)"));
		// A mask that makes every day a weekend leaves no working day and gives #VALUE!.
		assertEquals("#VALUE!", text(book, "WORKDAY.INTL(DATE(2024,1,5),1,\"1111111\")"));
	}

	@Test
	void percentRankExcOfTheSmallestValue() throws Exception
	{
		WorkBook book = new WorkBook();
		double[] values = { 1, 2, 3, 6, 6, 6, 7, 8, 9 };
		for (int r = 0; r < values.length; r++)
			book.setNumber(r, 0, values[r]);
		// rank 1 of 9 + 1
		assertEquals(0.1, calc(book, "PERCENTRANK.EXC(A1:A9,1)"), 1e-12);
		// For {1,1,2} the rank of 1 is 1 of 3 + 1 = 4.
		assertEquals(0.25, calc(book, "PERCENTRANK.EXC({1,1,2},1)"), 1e-12);
		// Six values lie below 7, so its rank is 7 of 10.
		assertEquals(0.7, calc(book, "PERCENTRANK.EXC(A1:A9,7)"), 1e-12);
	}

	@Test
	void binomDistRangeTakesTheCountsFromLowerToUpper() throws Exception
	{
		WorkBook book = new WorkBook();
		// 3, 4 or 5 of 10 at one half: (120 + 210 + 252) / 1024
		assertEquals(582 / 1024.0, calc(book, "BINOM.DIST.RANGE(10,0.5,3,5)"), 1e-12);
		book.setNumber(0, 0, 5);
		// An upper bound read from a cell gives the same sum.
		assertEquals(582 / 1024.0, calc(book, "BINOM.DIST.RANGE(10,0.5,3,A1)"), 1e-12);
		// Each of these gives #NUM!: a probability of 1.5, a lower bound above the 10 trials, a
		// lower bound above the upper one, and an upper bound above 10.
		assertEquals("#NUM!", text(book, "BINOM.DIST.RANGE(10,1.5,3)"));
		assertEquals("#NUM!", text(book, "BINOM.DIST.RANGE(10,0.5,11)"));
		assertEquals("#NUM!", text(book, "BINOM.DIST.RANGE(10,0.5,5,3)"));
		assertEquals("#NUM!", text(book, "BINOM.DIST.RANGE(10,0.5,3,12)"));
	}

	@Test
	void daysIsTheEndDateLessTheStartDate() throws Exception
	{
		WorkBook book = new WorkBook();
		// 1 February to 15 March 2021 is 27 + 15 = 42 days, and swapping the dates flips the sign.
		assertEquals(42, calc(book, "DAYS(DATE(2021,3,15),DATE(2021,2,1))"));
		assertEquals(-42, calc(book, "DAYS(DATE(2021,2,1),DATE(2021,3,15))"));
	}

	@Test
	void aHolidayCountsUnlessItFallsOnTheGivenWeekend() throws Exception
	{
		WorkBook book = new WorkBook();
		// 6 January 2024 is a Saturday: a working day when only Friday (16) or only Sunday (11) is the weekend
		assertEquals(11, calc(book, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,14),16,DATE(2024,1,6))"));
		assertEquals(11, calc(book, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,14),11,DATE(2024,1,6))"));
		// With no weekend, the holiday on Sunday 7 January is the only day lost: 14 - 1 = 13.
		assertEquals(13, calc(book, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,14),\"0000000\",DATE(2024,1,7))"));
		// With weekend 1 the Saturday holiday is already a weekend day and is not taken off again,
		// so the count stays 10, as with mask 0000011 above.
		assertEquals(10, calc(book, "NETWORKDAYS.INTL(DATE(2024,1,1),DATE(2024,1,14),1,DATE(2024,1,6))"));
		// With only Sunday as the weekend and Saturday a holiday, one working day after Friday is
		// Monday, 3 days on.
		assertEquals(3, calc(book, "WORKDAY.INTL(DATE(2024,1,5),1,11,DATE(2024,1,6))-DATE(2024,1,5)"));
	}

	@Test
	void percentRanksAreCutToTheirDigitsNotRounded() throws Exception
	{
		WorkBook book = new WorkBook();
		double[] values = { 1, 2, 3, 6, 6, 6, 7, 8, 9 };
		for (int r = 0; r < values.length; r++)
			book.setNumber(r, 0, values[r]);
		// 5.43 lies 0.81 of the way from rank 3 to rank 4 of 10
		assertEquals(0.381, calc(book, "PERCENTRANK.EXC(A1:A9,5.43)"), 1e-12);
		// With 1 significant digit the same rank of 0.381 is cut to 0.3, not rounded.
		assertEquals(0.3, calc(book, "PERCENTRANK.EXC(A1:A9,5.43,1)"), 1e-12);
		// 4 is at 5 of 9 steps: 0.5555...
		assertEquals(0.555, calc(book, "PERCENTRANK({13,12,11,8,4,3,2,1,1,1},4)"), 1e-12);
		// Six values lie below 8, so it is at 6 of 9 steps: 0.666..., cut to 0.666.
		assertEquals(0.666, calc(book, "PERCENTRANK({13,12,11,8,4,3,2,1,1,1},8)"), 1e-12);
	}

	@Test
	void betaDistTakesZeroAndOneWhenItsBoundsAreLeftOff() throws Exception
	{
		WorkBook book = new WorkBook();
		assertEquals(0.6875, calc(book, "BETA.DIST(0.5,2,3,TRUE)"), 1e-9);
		// A lower bound of 0 alone changes nothing. With bounds 0 and 2, x = 1 maps to 0.5 and
		// gives the same 0.6875.
		assertEquals(0.6875, calc(book, "BETA.DIST(0.5,2,3,TRUE,0)"), 1e-9);
		assertEquals(0.6875, calc(book, "BETA.DIST(1,2,3,TRUE,0,2)"), 1e-9);
	}

	@Test
	void betaDistGivesTheDensityUnlessCumulativeAndReadsItsArgumentsFromCells() throws Exception
	{
		WorkBook book = new WorkBook();
		// x (1 - x)^2 / B(2, 3) at x = 0.5 is 0.125 * 12
		assertEquals(1.5, calc(book, "BETA.DIST(0.5,2,3,FALSE)"), 1e-9);
		// A1 holds TRUE from a formula, and A2 and A3 hold the bounds 0 and 2, so the cell form
		// must match the literal one above.
		book.setFormula(0, 0, "TRUE()");
		book.setNumber(1, 0, 0);
		book.setNumber(2, 0, 2);
		assertEquals(0.6875, calc(book, "BETA.DIST(1,2,3,A1,A2,A3)"), 1e-9);
	}

	@Test
	void maxifsAndMinifsOfNegativeOrNoMatchingValues() throws Exception
	{
		WorkBook book = new WorkBook();
		double[] values = { -5, -3, -8 };
		String[] keys = { "x", "x", "y" };
		for (int r = 0; r < 3; r++)
		{
			book.setNumber(r, 0, values[r]);
			book.setText(r, 1, keys[r]);
		}
		// Among the x rows, holding -5 and -3, the maximum is -3 even though every value is
		// negative.
		assertEquals(-3, calc(book, "MAXIFS(A1:A3,B1:B3,\"x\")"));
		assertEquals(-5, calc(book, "MINIFS(A1:A3,B1:B3,\"x\")"));
		// With no matching key both functions give 0, not the smallest or largest value of the
		// range.
		assertEquals(0, calc(book, "MAXIFS(A1:A3,B1:B3,\"z\")"));
		assertEquals(0, calc(book, "MINIFS(A1:A3,B1:B3,\"z\")"));
	}
}
