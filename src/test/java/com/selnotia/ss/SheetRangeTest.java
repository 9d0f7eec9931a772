/*
 * Fills A1:A3 with 1, 2 and 3, then copies, clears, inserts and deletes blocks. The shift helper
 * moves a block by setting the recalc options for the block and deltas and then calling
 * finishRecalc, which carries out the move. A cell type of 0 marks an empty cell.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Copying, clearing, inserting and deleting ranges move the cells of a sheet as the shift
 * direction says.
 */
class SheetRangeTest
{
	/**
	 * The last row index (2^30 - 1) and last column index (2^15 - 1) serve as the far edge of
	 * blocks shifted to the end of the sheet.
	 */
	private static final int LAST_ROW = 1073741823;
	private static final int LAST_COL = 32767;

	private WorksheetImpl sheet;

	@BeforeEach
	void fillColumnA() throws Exception
	{
		Workbook book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		sheet = book.getSheetAt(0);
		for (int r = 0; r < 3; r++)
			sheet.setNumber(r, 0, r + 1);
	}

	/** Moves the block by the deltas: an insert when inserting, else a delete. */
	private void shift(int row1, int col1, int row2, int col2, int rowDelta, int colDelta, boolean insert) throws Exception
	{
		// Exactly one of the two flags after the deltas is true: the first for an insert, the
		// second for a delete.
		sheet.setRecalcOptions(row1, col1, row2, col2, rowDelta, colDelta, insert, !insert, false, false, 0);
		sheet.finishRecalc();
	}

	@Test
	void copyRepeatsTheSourceBlock() throws Exception
	{
		// destination C1:C3, source A1:A3, values, formats and formulas
		sheet.copyRange(0, 2, 2, 2, sheet, 0, 0, 2, 0, (short)7);
		for (int r = 0; r < 3; r++)
			assertEquals(r + 1, sheet.getNumber(r, 2));
		assertEquals(1, sheet.getNumber(0, 0));
	}

	@Test
	void clearEmptiesTheRangeOnly() throws Exception
	{
		// Only A1:A2 are cleared. A3 keeps its 3, which shows the clear stays inside its range.
		sheet.clearRange(0, 0, 1, 0, (short)7);
		assertEquals(0, sheet.getType(0, 0));
		assertEquals(0, sheet.getType(1, 0));
		assertEquals(3, sheet.getNumber(2, 0));
	}

	@Test
	void insertPushesCellsDownAndDeletePullsThemBack() throws Exception
	{
		// insert A2: the cells from A2 down move one row down
		shift(1, 0, LAST_ROW - 1, 0, 1, 0, true);
		assertEquals(1, sheet.getNumber(0, 0));
		assertEquals(0, sheet.getType(1, 0));
		assertEquals(2, sheet.getNumber(2, 0));
		assertEquals(3, sheet.getNumber(3, 0));

		// delete A2: the cells below it move one row up
		shift(2, 0, LAST_ROW, 0, -1, 0, false);
		assertEquals(2, sheet.getNumber(1, 0));
		assertEquals(3, sheet.getNumber(2, 0));
		assertEquals(0, sheet.getType(3, 0));
	}

	@Test
	void horizontalDeletePullsCellsLeftInItsRowOnly() throws Exception
	{
		sheet.setNumber(0, 2, 9);
		// delete A1:B1: the rest of row 1 moves two columns left
		shift(0, 2, 0, LAST_COL, 0, -2, false);
		assertEquals(9, sheet.getNumber(0, 0));
		assertEquals(0, sheet.getType(0, 2));
		// the other rows keep their cells
		assertEquals(2, sheet.getNumber(1, 0));
	}
}
