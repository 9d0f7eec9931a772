/*
 * Sets and reads cells through the public WorkBook API, using the overloads that take only row and
 * column, and checks the type constants it reports. Plain setters keep the given kind, setEntry
 * turns strings that look like numbers, logicals or errors into those constants, and text over the
 * cell limit is refused without touching the cell.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Values set in cells of a book read back with the type they were given or read as.
 */
class CellValuesTest
{
	@Test
	void textAndNumberReadBackWithTheirTypes() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "abc");
		book.setNumber(0, 1, 12.5);
		assertEquals(WorkBook.TypeText, book.getType(0, 0));
		assertEquals("abc", book.getText(0, 0));
		assertEquals(WorkBook.TypeNumber, book.getType(0, 1));
		assertEquals(12.5, book.getNumber(0, 1));
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 2));
	}

	@Test
	void entriesAreReadAsTheConstantsTheyLookLike() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setEntry(0, 0, "1,234");
		book.setEntry(0, 1, "TRUE");
		book.setEntry(0, 2, "#N/A");
		book.setEntry(0, 3, "'123");
		assertEquals(WorkBook.TypeNumber, book.getType(0, 0));
		// The comma is taken as a thousands separator.
		assertEquals(1234, book.getNumber(0, 0));
		assertEquals(WorkBook.TypeLogical, book.getType(0, 1));
		assertEquals(WorkBook.TypeError, book.getType(0, 2));
		// a leading quote keeps the entry as text
		assertEquals(WorkBook.TypeText, book.getType(0, 3));
		assertEquals("123", book.getText(0, 3));
	}

	@Test
	void textLongerThanACellHoldsIsRefused() throws Exception
	{
		WorkBook book = new WorkBook();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 32768; i++)
			s.append('x');
		// 32768 characters, one more than a cell holds; any exception type passes.
		org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> book.setText(0, 0, s.toString()));
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 0));
	}
}
