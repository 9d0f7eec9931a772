/*
 * Exercises cell entry on a WorksheetImpl sheet. setText and setNumber store values as given,
 * while setEntry parses the string and stores a number, date serial, logical or error when it
 * matches one, and text otherwise. getType reports the stored kind as a small code, 0 for an empty
 * cell, 1 for a number and 2 for text, as the assertions here pair them.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.util.InvalidArgumentException;

/**
 * Text, numbers and entries set in the cells of a sheet read back with the type they were given
 * or read as.
 */
class CellEntryTest
{
	/**
	 * Rebuilt before each test, so cells set by one test never reach another.
	 */
	private WorksheetImpl sheet;

	@BeforeEach
	void newBook()
	{
		// as spreadsheet.Worksheet creates its book
		Workbook book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		sheet = book.getSheetAt(0);
	}

	@Test
	void textAndNumberReadBackWithTheirTypes() throws Exception
	{
		sheet.setText(0, 0, "abc");
		sheet.setNumber(0, 1, 12.5);
		assertEquals(2, sheet.getType(0, 0));
		assertEquals("abc", sheet.getText(0, 0));
		assertEquals(1, sheet.getType(0, 1));
		assertEquals(12.5, sheet.getNumber(0, 1));
		assertEquals(0, sheet.getType(0, 2));
	}

	@Test
	void numberEntryIsReadAsANumber() throws Exception
	{
		// The thousands separator is accepted and dropped.
		sheet.setEntry(0, 0, "1,234.5");
		assertEquals(1, sheet.getType(0, 0));
		assertEquals(1234.5, sheet.getNumber(0, 0));
	}

	@Test
	void dateEntryIsReadAsItsSerialNumber() throws Exception
	{
		sheet.setEntry(0, 0, "2024-03-01");
		assertEquals(1, sheet.getType(0, 0));
		// A recognised date is kept as its serial day number with the number type, not as text.
		assertEquals(45352, sheet.getNumber(0, 0));
	}

	@Test
	void logicalAndErrorEntriesAreReadAsThoseConstants() throws Exception
	{
		sheet.setEntry(0, 0, "TRUE");
		sheet.setEntry(0, 1, "#N/A");
		assertEquals(3, sheet.getType(0, 0));
		assertEquals(4, sheet.getType(0, 1));
	}

	@Test
	void otherEntriesStayText() throws Exception
	{
		sheet.setEntry(0, 0, "12 apples");
		sheet.setEntry(0, 1, "'123");
		assertEquals(2, sheet.getType(0, 0));
		assertEquals("12 apples", sheet.getText(0, 0));
		// a leading quote keeps the entry as text
		assertEquals(2, sheet.getType(0, 1));
		// The quote itself is not part of the stored text.
		assertEquals("123", sheet.getText(0, 1));
	}

	@Test
	void textLongerThanACellHoldsIsRefused()
	{
		// One character past 32767, the most a cell takes; the refused call leaves the cell empty.
		String tooLong = "x".repeat(32768);
		assertThrows(InvalidArgumentException.class, () -> sheet.setText(0, 0, tooLong));
		assertEquals(0, sheet.getType(0, 0));
	}
}
