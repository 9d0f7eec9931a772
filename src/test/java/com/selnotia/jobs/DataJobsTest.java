/*
 * Checks filtering and searching on a sheet filled from CSV. The auto filter is judged by the ref
 * it writes into the sheet XML, read through Parts.xlsxPart, and find and replace by the cells
 * they hit or change.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selnotia.RangeArea;
import com.selnotia.WorkBook;

/**
 * Data jobs on a new WorkBook: filters, find and replace.
 */
class DataJobsTest
{
	@Test
	void autoFilterCoversTheSelection() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("fruit,n\npear,1\nfig,2");
		// Rows 0 to 2 and columns 0 to 1 make the selection A1:B3, which the filter ref must
		// match.
		book.setSelection(0, 0, 2, 1);
		book.autoFilter();
		assertTrue(Parts.xlsxPart(book, "xl/worksheets/sheet1.xml").contains("<autoFilter ref=\"A1:B3\""));
	}

	@Test
	void findAndReplaceText() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("apple,pear\nfig,pear tree\npear,x");
		// The search starts at row 1, column 0 and matches text inside a cell, so "pear tree" in
		// B2 is hit before the plain "pear" in A3.
		RangeArea hit = book.find(1, 0, "pear");
		assertEquals(1, hit.getRow1());
		assertEquals(1, hit.getCol1());
		// With the extra true, B2 is passed over and A3 at row 2 is returned, so that flag asks
		// for the whole cell to match.
		assertEquals(2, book.find(1, 0, "pear", true).getRow1());
		assertNull(book.find(0, 0, "plum"));
		// The replace covers rows 0 to 1 and columns 0 to 1 and changes the matched text inside
		// each cell; A3 lies outside that range and keeps "pear".
		book.replace(0, 0, 1, 1, "pear", "plum");
		assertEquals("plum", book.getText(0, 1));
		assertEquals("plum tree", book.getText(1, 1));
		assertEquals("pear", book.getText(2, 0));
	}

}
