/*
 * Checks several single WorkBook calls against what their names promise: whole-cell replace, style
 * copy, pivot ranges given as text, a table's total label, and writes by sheet index to a
 * protected sheet. Each test works on its own new book.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selnotia.BookPivotRange;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;
import com.selnotia.spreadsheet.SmartTable;

/**
 * Calls of WorkBook that did not do what they say.
 */
class WorkBookCallsTest
{
	@Test
	void replacingWholeCellsLeavesCellsThatHoldMore() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(2, 0, "pear tree");
		book.setText(2, 1, "pear");
		// true asks for whole-cell matches only, so "pear tree" holds more than the search text
		// and stays as it was.
		book.replace("pear", "kiwi", true);
		assertEquals("pear tree", book.getText(2, 0));
		assertEquals("kiwi", book.getText(2, 1));
	}

	@Test
	void aCopiedStyleAppliesWhatItCopied() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "bold");
		RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
		bold.setFontBold(true);
		book.setRangeStyle(bold, 0, 0, 0, 0);
		book.setText(2, 0, "plain");
		RangeStyle s = book.getRangeStyle(0, 0, 0, 0);
		RangeStyle t = book.getRangeStyle(2, 0, 2, 0);
		// t takes every setting of s, bold included, before it is applied to A3.
		t.copy(s);
		book.setRangeStyle(t, 2, 0, 2, 0);
		assertTrue(book.getRangeStyle(2, 0, 2, 0).getFontBold());
	}

	@Test
	void aPivotRangeTakesReferencesWrittenAsText() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("Region,Sales\nEast,1\nWest,2\nEast,4");
		book.setNumSheets(4);
		// Both absolute and relative references are accepted, and the sheet name is taken from the
		// text. $A$2 gives first row 1, and B3 gives first column 1.
		BookPivotRange pivot = book.addPivotRange("Sheet1!$A$1:$B$4", "Sheet4!$A$2");
		assertEquals("Sheet4", pivot.getPivotRange().sheetName);
		assertEquals(1, pivot.getPivotRange().getArea().getFirstRow());
		pivot = book.addPivotRange("Sheet1!A1:B4", "Sheet3!B3");
		assertEquals("Sheet3", pivot.getPivotRange().sheetName);
		assertEquals(1, pivot.getPivotRange().getArea().getFirstCol());
	}

	@Test
	void aTablesTotalLabelStandsInItsFirstColumn() throws Exception
	{
		// The table spans rows 2 to 8 and columns 2 to 5, so its total row is row 9 and its first
		// column is C. Column A of that row stays empty.
		WorkBook book = new WorkBook();
		((SmartTable) book.addTable("T", 2, 2, 8, 5, null)).setTotalRow(true, null);
		assertEquals("Total", book.getText(9, 2));
		assertEquals("", book.getText(9, 0));
	}

	@Test
	void aProtectedSheetRefusesLockedCellsReachedBySheetIndex() throws Exception
	{
		WorkBook book = new WorkBook();
		// The sheet is protected with a password. Each write through the overloads that take a
		// sheet index must throw, and A1 must still be empty afterwards.
		book.setSheetProtected(0, true, "pw");
		assertThrows(Exception.class, () -> book.setText(0, 0, 0, "x"));
		assertThrows(Exception.class, () -> book.setNumber(0, 0, 0, 5));
		assertThrows(Exception.class, () -> book.setFormula(0, 0, 0, "1+1"));
		assertEquals("", book.getText(0, 0));
	}
}
