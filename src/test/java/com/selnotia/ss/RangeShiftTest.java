/*
 * Copies, clears, inserts and deletes ranges with WorkBook and checks where values land. Before
 * each test, A1:A3 holds 1, 2 and 3. All coordinates are zero-based and given as row, then column,
 * with the first row and column before the last.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Copying, clearing, inserting and deleting ranges move the cells of a sheet as the shift
 * direction says.
 */
class RangeShiftTest
{
	private WorkBook book;

	@BeforeEach
	void fillColumnA() throws Exception
	{
		book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setNumber(r, 0, r + 1);
	}

	@Test
	void copyRepeatsTheSourceBlock() throws Exception
	{
		// destination C1:C3, source A1:A3
		book.copyRange(0, 2, 2, 2, 0, 0, 2, 0);
		// C1:C3 gets 1, 2 and 3, the source block's values.
		for (int r = 0; r < 3; r++)
			assertEquals(r + 1, book.getNumber(r, 2));
	}

	@Test
	void clearEmptiesTheRangeOnly() throws Exception
	{
		// Only A1:A2 is cleared, so A3 keeps its 3.
		book.clearRange(0, 0, 1, 0);
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 0));
		assertEquals(WorkBook.TypeEmpty, book.getType(1, 0));
		assertEquals(3, book.getNumber(2, 0));
	}

	@Test
	void insertPushesCellsDownAndDeletePullsThemBack() throws Exception
	{
		// One cell is inserted at A2 with a downward shift: 2 moves to row 2 and 3 to row 3.
		book.insertRange(1, 0, 1, 0, WorkBook.ShiftVertical);
		assertEquals(1, book.getNumber(0, 0));
		assertEquals(WorkBook.TypeEmpty, book.getType(1, 0));
		assertEquals(2, book.getNumber(2, 0));
		assertEquals(3, book.getNumber(3, 0));

		// Deleting the same cell pulls the values back up, which leaves row 3 empty.
		book.deleteRange(1, 0, 1, 0, WorkBook.ShiftVertical);
		assertEquals(2, book.getNumber(1, 0));
		assertEquals(3, book.getNumber(2, 0));
		assertEquals(WorkBook.TypeEmpty, book.getType(3, 0));
	}

	@Test
	void horizontalDeletePullsCellsLeft() throws Exception
	{
		book.setNumber(0, 2, 9);
		// Deleting A1:B1 with a horizontal shift moves C1's 9 two columns left into A1.
		book.deleteRange(0, 0, 0, 1, WorkBook.ShiftHorizontal);
		assertEquals(9, book.getNumber(0, 0));
		// the other rows keep their cells
		assertEquals(2, book.getNumber(1, 0));
	}
}
