/*
 * Marks dirty on the sheet the rows touched by an insert that filled a block from its neighbour.
 */
package com.selnotia.ss;

/**
 * Reports the block of rows or columns that an insert has filled from its neighbour, so that the
 * sheet repaints it and the book sees the change.
 */
class ShiftNotifier
{
	private final WorksheetImpl sheet;
	private final CellRange region;
	private final boolean rows;

	ShiftNotifier(WorksheetImpl sheet, CellRange region, boolean rows)
	{
		this.sheet = sheet;
		this.region = region;
		this.rows = rows;
	}

	/**
	 * Marks the rows of the block dirty (every stored row when columns were inserted); with
	 * <code>empty</code> the block counts as left without cells.
	 */
	void run(boolean empty)
	{
		int top = rows ? region.getFirstRow() : 0;
		// A column insert touches every row up to the last; a negative last index is held at 0.
		int bottom = rows ? region.getLastRow() : Math.max(sheet.getLastRowIndex(), 0);
		sheet.markDirtyCells(top, bottom, empty, true);
	}
}
