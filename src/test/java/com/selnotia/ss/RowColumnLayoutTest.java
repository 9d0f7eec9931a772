/*
 * Sets row heights, column widths, hidden flags and outline levels on a fresh WorkBook, then reads
 * them back for the affected rows and columns and for their neighbours. Rows and columns are
 * zero-based. Sizes are compared only with the values that were set or with the book's own
 * defaults, so the tests do not rely on any particular unit.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Row heights, column widths, hiding and outline levels go into the sheet's layout tables and
 * come back out for the rows and columns they were set on only.
 */
class RowColumnLayoutTest
{
	private WorkBook book;

	@BeforeEach
	void newBook() throws Exception
	{
		book = new WorkBook();
	}

	@Test
	void rowHeightStaysOnItsRow() throws Exception
	{
		// The default height is read first, so the test does not depend on its value.
		int normal = book.getRowHeight(5);
		// Doubling and adding 60 always gives a height different from the default.
		book.setRowHeight(5, normal * 2 + 60);
		assertEquals(normal * 2 + 60, book.getRowHeight(5));
		assertEquals(normal, book.getRowHeight(4));
		assertEquals(normal, book.getRowHeight(6));
	}

	@Test
	void defaultRowHeightAppliesToRowsWithoutTheirOwn() throws Exception
	{
		book.setRowHeight(2, 900);
		// Row 2 had its own height set before the default changed, so it keeps 900 while row 10
		// follows the new default.
		book.setDefaultRowHeight(420);
		assertEquals(420, book.getDefaultRowHeight());
		assertEquals(420, book.getRowHeight(10));
		assertEquals(900, book.getRowHeight(2));
	}

	@Test
	void columnWidthAndDefaultWidth() throws Exception
	{
		book.setColWidth(3, 5000);
		book.setDefaultColWidth(3000);
		assertEquals(5000, book.getColWidth(3));
		assertEquals(3000, book.getDefaultColWidth());
		// Column 4 has no width of its own, so it reports the default.
		assertEquals(3000, book.getColWidth(4));
	}

	@Test
	void hidingARowOrColumnLeavesItsNeighboursShown() throws Exception
	{
		book.setRowHidden(7, true);
		book.setColHidden(2, true);
		assertTrue(book.isRowHidden(7));
		assertFalse(book.isRowHidden(6));
		assertFalse(book.isRowHidden(8));
		assertTrue(book.isColHidden(2));
		assertFalse(book.isColHidden(3));

		book.setRowHidden(7, false);
		// Unhiding restores the row, which shows the flag is cleared and not just set.
		assertFalse(book.isRowHidden(7));
	}

	@Test
	void collapsedOutlineHidesItsDetailRows() throws Exception
	{
		// Rows 1 to 3 get level 1 without being collapsed, so they stay visible. Row 4 is outside
		// the range and stays at 0.
		book.setRowOutlineLevel(1, 3, 1, false);
		assertEquals(1, book.getRowOutlineLevel(2));
		assertEquals(0, book.getRowOutlineLevel(4));
		assertFalse(book.isRowHidden(2));

		// Collapsing the same range hides rows 1 to 3 and leaves rows 0 and 4 shown.
		book.setRowOutlineLevel(1, 3, 1, true);
		assertTrue(book.isRowHidden(1));
		assertTrue(book.isRowHidden(3));
		assertFalse(book.isRowHidden(0));
		assertFalse(book.isRowHidden(4));
	}

	@Test
	void columnOutlineLevelsNest() throws Exception
	{
		book.setColOutlineLevel(2, 6, 1, false);
		// Columns 3 and 4 are raised to level 2 inside the level-1 group 2 to 6. Column 4 reports
		// 2, column 6 keeps 1, and column 7 is outside both groups.
		book.setColOutlineLevel(3, 4, 2, false);
		assertEquals(1, book.getColOutlineLevel(2));
		assertEquals(2, book.getColOutlineLevel(4));
		assertEquals(1, book.getColOutlineLevel(6));
		assertEquals(0, book.getColOutlineLevel(7));
	}
}
