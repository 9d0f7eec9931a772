/*
 * Checks lookup and reference functions against the table built before each test. Each formula
 * goes into J10, away from the table, and its result is read as text.
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


/**
 * Lookup and reference functions over a small table in A1:B4 (keys 10, 20, 30, 40 and names).
 */
class LookupFunctionsTest
{
	private CalcSheet book;

	@BeforeEach
	void fill() throws Exception
	{
		book = new CalcSheet();
		String[] names = { "ant", "bee", "cat", "dog" };
		for (int i = 0; i < 4; i++) {
			book.setNumber(i, 0, (i + 1) * 10);
			book.setText(i, 1, names[i]);
		}
	}

	private String text(String formula) throws Exception
	{
		book.setFormula(9, 9, formula);
		return book.getText(9, 9);
	}

	@Test
	void vlookupExactAndApproximate() throws Exception
	{
		assertEquals("cat", text("VLOOKUP(30,A1:B4,2,FALSE)"));
		// approximate: the last key not above 35
		assertEquals("cat", text("VLOOKUP(35,A1:B4,2)"));
		assertEquals("#N/A", text("VLOOKUP(35,A1:B4,2,FALSE)"));
		// 5 is below the first key 10, so an approximate match finds no row.
		assertEquals("#N/A", text("VLOOKUP(5,A1:B4,2)"));
		// The table has only two columns, so column 3 is out of range. Column 0 below gives
		// #VALUE! instead.
		assertEquals("#REF!", text("VLOOKUP(30,A1:B4,3,FALSE)"));
		assertEquals("#VALUE!", text("VLOOKUP(30,A1:B4,0,FALSE)"));
	}

	@Test
	void matchFindsPositionsWithWildcards() throws Exception
	{
		assertEquals("2", text("MATCH(\"b*\",B1:B4,0)"));
		// With no match type, MATCH takes the last key not above 39, which is 30 at position 3.
		assertEquals("3", text("MATCH(39,A1:A4)"));
		assertEquals("#N/A", text("MATCH(\"z?\",B1:B4,0)"));
	}

	@Test
	void hlookupAndLookupUseRowsAndVectors() throws Exception
	{
		book.setNumber(6, 0, 1);
		book.setNumber(6, 1, 2);
		book.setText(7, 0, "one");
		book.setText(7, 1, "two");
		assertEquals("two", text("HLOOKUP(2,A7:B8,2,FALSE)"));
		assertEquals("bee", text("LOOKUP(25,A1:A4,B1:B4)"));
	}

	@Test
	void indexOffsetAndIndirectGiveReferences() throws Exception
	{
		assertEquals("bee", text("INDEX(A1:B4,2,2)"));
		assertEquals("100", text("SUM(INDEX(A1:B4,0,1))"));
		// The offset area is A2:A3, so the sum is 20 + 30 = 50.
		assertEquals("50", text("SUM(OFFSET(A1,1,0,2,1))"));
		assertEquals("#REF!", text("OFFSET(A1,-1,0)"));
		assertEquals("bee", text("INDIRECT(\"B2\")"));
		assertEquals("bee", text("INDIRECT(\"R2C2\",FALSE)"));
		assertEquals("#REF!", text("INDIRECT(\"nonsense\")"));
	}

	@Test
	void positionsAndAddresses() throws Exception
	{
		// With no argument, ROW gives the row of the formula's own cell, J10.
		assertEquals("10", text("ROW()"));
		assertEquals("3", text("COLUMN(C5)"));
		assertEquals("4", text("ROWS(A1:B4)"));
		assertEquals("$C$2", text("ADDRESS(2,3)"));
		// Reference type 4 is fully relative, and FALSE selects R1C1 style.
		assertEquals("R[2]C[3]", text("ADDRESS(2,3,4,FALSE)"));
	}
}
