/*
 * Checks that a new WorkBook keeps row and column sizes, defaults, hidden flags and outline levels
 * as they were set. It also checks that deleting a cell with a vertical shift clears its old
 * place. Each test builds its own book, so no state passes between tests.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Rows and columns of a new WorkBook: sizes, defaults, hiding and outlines.
 */
class RowColJobsTest
{
	@Test
	void sizesAndDefaultsAreKept() throws Exception
	{
		WorkBook book = new WorkBook();
		// Row and column indexes are zero-based, so this sets the height of the third row and the
		// width of column B.
		book.setRowHeight(2, 600);
		book.setColWidth(1, 3000);
		book.setDefaultRowHeight(20);
		book.setDefaultColWidth(80);
		assertEquals(600, book.getRowHeight(2));
		assertEquals(3000, book.getColWidth(1));
		assertEquals(20, book.getDefaultRowHeight());
		assertEquals(80, book.getDefaultColWidth());
	}

	@Test
	void hiddenRowsAndColumns() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setRowHidden(3, true);
		book.setColHidden(2, true);
		assertTrue(book.isRowHidden(3));
		assertFalse(book.isRowHidden(4));
		assertTrue(book.isColHidden(2));
		book.setColHidden(2, false);
		assertFalse(book.isColHidden(2));
	}

	@Test
	void outlinesGroupRowsAndColumns() throws Exception
	{
		WorkBook book = new WorkBook();
		// Rows 1 to 3 get level 2, so row 2 reads back 2 and row 4, outside the span, stays at 0.
		book.setRowOutlineLevel(1, 3, 2, false);
		book.setColOutlineLevel(0, 1, 1, false);
		book.setSummaryRowsBeforeDetail(true);
		book.setSummaryColsBeforeDetail(false);
		assertEquals(2, book.getRowOutlineLevel(2));
		assertEquals(0, book.getRowOutlineLevel(4));
		assertEquals(1, book.getColOutlineLevel(1));
		assertTrue(book.isSummaryRowsBeforeDetail());
		assertFalse(book.isSummaryColsBeforeDetail());
		// A level of 8 is refused, and so is a column span whose first column lies after its last.
		assertThrows(Exception.class, () -> book.setRowOutlineLevel(1, 3, 8, false));
		assertThrows(Exception.class, () -> book.setColOutlineLevel(3, 1, 1, false));
	}

	@Test
	void aDeletedCellShiftedUpLeavesNoValueBehind() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setNumber(1, 0, 2);
		// Deletes only cell A2 and pulls the cells below it up. Nothing stands below, so A2 ends
		// empty and reads as an empty string, while A1 keeps 1.
		book.deleteRange(1, 0, 1, 0, WorkBook.ShiftVertical);
		assertEquals(1, book.getNumber(0, 0));
		assertEquals("", book.getText(1, 0));
	}
}
