/*
 * Runs SUMIF, COUNTIF, their multi-criteria forms and the database functions on the list the setup
 * writes. Each formula is placed in J10, and its number or text is read back after recalculation.
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


/**
 * Conditional sums, counts and averages over a list in A1:C6: a header row (Item, Region,
 * Amount) and the records apple/east/10, pear/west/20, apple/west/30, plum/east/40,
 * apricot/east/50.
 */
class ConditionalSumsTest
{
	private CalcSheet book;

	@BeforeEach
	void fill() throws Exception
	{
		book = new CalcSheet();
		String[][] rows = { { "Item", "Region" }, { "apple", "east" }, { "pear", "west" }, { "apple", "west" },
				{ "plum", "east" }, { "apricot", "east" } };
		for (int i = 0; i < rows.length; i++) {
			book.setText(i, 0, rows[i][0]);
			book.setText(i, 1, rows[i][1]);
			if (i == 0)
				book.setText(i, 2, "Amount");
			else
				book.setNumber(i, 2, i * 10);
		}
	}

	private double calc(String formula) throws Exception
	{
		book.setFormula(9, 9, formula);
		return book.getNumber(9, 9);
	}

	private String text(String formula) throws Exception
	{
		book.setFormula(9, 9, formula);
		return book.getText(9, 9);
	}

	@Test
	void sumifAndCountifWithComparisonsAndWildcards() throws Exception
	{
		assertEquals(40, calc("SUMIF(A2:A6,\"apple\",C2:C6)"));
		// With no sum range, SUMIF adds the criteria range itself: 30 + 40 + 50 = 120.
		assertEquals(120, calc("SUMIF(C2:C6,\">20\")"));
		// ap* matches apple, apple and apricot; <>apple leaves pear, plum and apricot.
		assertEquals(3, calc("COUNTIF(A2:A6,\"ap*\")"));
		assertEquals(3, calc("COUNTIF(A2:A6,\"<>apple\")"));
		assertEquals(1, calc("COUNTIF(C2:C6,30)"));
	}

	@Test
	void multipleCriteriaMustAllHold() throws Exception
	{
		assertEquals(10, calc("SUMIFS(C2:C6,A2:A6,\"apple\",B2:B6,\"east\")"));
		assertEquals(2, calc("COUNTIFS(B2:B6,\"east\",C2:C6,\">=40\")"));
		// East rows whose item starts with p: only plum, so the average is 40.
		assertEquals(40, calc("AVERAGEIFS(C2:C6,B2:B6,\"east\",A2:A6,\"p*\")"));
		// No row matches north, so the average divides by zero.
		assertEquals("#DIV/0!", text("AVERAGEIFS(C2:C6,B2:B6,\"north\")"));
		// The west amounts give (20 + 30) / 2 = 25.
		assertEquals(25, calc("AVERAGEIF(B2:B6,\"west\",C2:C6)"));
	}

	@Test
	void databaseFunctionsFilterByACriteriaRange() throws Exception
	{
		book.setText(0, 5, "Region");
		book.setText(1, 5, "east");
		book.setText(0, 6, "Amount");
		book.setText(1, 6, ">15");
		// Criteria in one row must all hold: east and over 15 match plum 40 and apricot 50, 90 in
		// total, and DCOUNT counts those 2.
		assertEquals(90, calc("DSUM(A1:C6,\"Amount\",F1:G2)"));
		assertEquals(2, calc("DCOUNT(A1:C6,3,F1:G2)"));
		// Two rows match, so DGET gives #NUM!; tightening the amount to over 45 leaves apricot
		// alone.
		assertEquals("#NUM!", text("DGET(A1:C6,\"Item\",F1:G2)"));
		book.setText(1, 6, ">45");
		assertEquals("apricot", text("DGET(A1:C6,\"Item\",F1:G2)"));
	}
}
