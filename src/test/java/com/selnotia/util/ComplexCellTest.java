/*
 * Tests how ComplexCell reads an entry typed into a cell as a number, date, time, logical or error
 * constant, and the format index it suggests. The parse helper wraps the entry in a ComplexParser
 * and hands it to parseValue with a shared refs array. The suggested format lands in refs[0].
 * Further tests cover reading an error literal from formula text and packing numbers into the RK
 * form.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Reading entries typed into a cell as constants, with the number format they suggest.
 */
class ComplexCellTest
{
	private final ComplexCell cell = new ComplexCell();
	/**
	 * parseValue writes its suggested format index into refs[0]; the array is reused across calls
	 * within one test.
	 */
	private final int[] refs = new int[4];

	private boolean parse(String entry)
	{
		// No workbook is given, so these entries are read without workbook-specific settings.
		ComplexParser source = new ComplexParser((Workbook) null);
		source.setString(entry);
		return cell.parseValue(null, source, refs);
	}

	@Test
	void groupedNumberSuggestsThousandsFormat()
	{
		assertTrue(parse("1,234.50"));
		assertEquals(ComplexCell.NUMBER, cell.getType());
		assertEquals(1234.5, cell.getNumber());
		assertEquals(4, refs[0]);
	}

	@Test
	void misplacedGroupSeparatorLeavesEntryAsText()
	{
		cell.setNumber(7);
		// "1,23" has only two digits after the comma, so it is not a valid grouping; parseValue
		// returns false and the earlier value 7 is left in the cell.
		assertFalse(parse("1,23"));
		assertEquals(7, cell.getNumber());
	}

	@Test
	void percentIsStoredAsFraction()
	{
		assertTrue(parse("12%"));
		assertEquals(0.12, cell.getNumber(), 1e-15);
		assertEquals(9, refs[0]);
	}

	@Test
	void negativeInParenthesesWithCurrency()
	{
		assertTrue(parse("($1,000.25)"));
		assertEquals(-1000.25, cell.getNumber());
		assertEquals(7, refs[0]);
	}

	@Test
	void dateBecomesSerialDay()
	{
		assertTrue(parse("3/4/2024"));
		// Serial days count from 1900; 3/4/2024 gives 45355.
		assertEquals(45355, cell.getNumber());
		assertEquals(14, refs[0]);
	}

	@Test
	void daysBeforeMarch1900CountTheLeapDayOf1900()
	{
		// 2/28/1900 is 59 but 3/1/1900 is 61, so serial 60 stands for the 29 February 1900 that
		// the count includes.
		assertTrue(parse("2/28/1900"));
		assertEquals(59, cell.getNumber());
		assertTrue(parse("3/1/1900"));
		assertEquals(61, cell.getNumber());
	}

	@Test
	void dateWithTimeAddsDayFraction()
	{
		assertTrue(parse("2024-03-04 18:00"));
		// 18:00 is 18/24 = 0.75 of a day, added to the serial 45355 of the date.
		assertEquals(45355.75, cell.getNumber());
		assertEquals(22, refs[0]);
	}

	@Test
	void afternoonTime()
	{
		assertTrue(parse("1:30 PM"));
		// 1:30 PM is 13*60 + 30 = 810 minutes, so 810/1440 = 0.5625 of a day.
		assertEquals((13 * 60 + 30) / 1440.0, cell.getNumber(), 1e-12);
		assertEquals(18, refs[0]);
	}

	@Test
	void logicalAndErrorLiterals()
	{
		assertTrue(parse("true"));
		assertTrue(cell.isBoolean());
		assertTrue(cell.getBoolean());
		assertTrue(parse("#DIV/0!"));
		assertTrue(cell.isError());
		assertEquals(2, cell.getErrorCode());
	}

	@Test
	void plainWordIsNoConstant()
	{
		assertFalse(parse("total"));
	}

	@Test
	void errorLiteralReadFromFormulaText()
	{
		ComplexParser lexer = new ComplexParser((Workbook) null);
		lexer.setString("#n/a+1");
		// The literal is matched without regard to case and the lexer stops just after it, at
		// position 4, before "+1".
		assertTrue(cell.parseErrorCode(lexer));
		assertEquals(7, cell.getErrorCode());
		assertEquals(4, lexer.pos);
	}

	@Test
	void rkFormOfIntegerAndOfHundredths()
	{
		int[] rk = new int[1];
		cell.setNumber(-3);
		assertTrue(cell.getRk(rk));
		// An integer is shifted left two bits with low bits 2: -3 gives -12 | 2 = -10; 12.34 is
		// stored as 1234 hundredths with low bits 3; pi fits neither form.
		assertEquals((-3 << 2) | 2, rk[0]);
		cell.setNumber(12.34);
		assertTrue(cell.getRk(rk));
		assertEquals((1234 << 2) | 3, rk[0]);
		cell.setNumber(Math.PI);
		assertFalse(cell.getRk(rk));
	}
}
