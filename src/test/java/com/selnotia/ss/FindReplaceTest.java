/*
 * Find and replace on cell text through WorkBook, with each test using a fresh book. The tests
 * cover replacements that must not match their own output, the * wildcard, and whole-cell matching
 * in find.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Finding and replacing text in the cells of a sheet.
 */
class FindReplaceTest
{
	@Test
	void replaceAllDoesNotRescanInsertedText() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "aXa");
		book.setText(1, 0, "bab");
		// Rescanning would match the inserted "aa" again, so each "a" is doubled exactly once.
		book.replace("a", "aa");
		assertEquals("aaXaa", book.getText(0, 0));
		assertEquals("baab", book.getText(1, 0));
	}

	@Test
	void wildcardsMatchRunsOfCharacters() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "red bread");
		// The pattern matches from the b of "bread" to its d, and "red" has no b, so it is left as
		// it is.
		book.replace("b*d", "cake");
		assertEquals("red cake", book.getText(0, 0));
	}

	@Test
	void wholeCellMatchSkipsLongerTexts() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "abc");
		// Passing true requires the whole cell to equal "ab", so "abc" does not match and nothing
		// else exists yet.
		assertNull(book.find(0, 0, "ab", true));
		book.setText(1, 0, "ab");
		// The search starts at A1 and now finds row 1, whose text is exactly "ab".
		assertNotNull(book.find(0, 0, "ab", true));
	}
}
