/*
 * Walks existing cells in row-major order, keeping its cursor in the public row and col fields.
 * first() puts the cursor just before the block's first column, and next() resumes from the
 * cursor. Both share advance(), which skips missing rows and null slots. It also clips the block
 * to the sheet's last row and to each row's array length, so limits such as Integer.MAX_VALUE only
 * bound the walk.
 */
package com.selnotia.ss;

/**
 * Walks the cells that exist in a block of a sheet, row by row and left to right within a row.
 * After first() or next() returned true, cell, row and col describe the cell reached.
 */
public class CellIterator
{
	private final WorksheetImpl sheet;
	private final int row1;
	private final int col1;
	private final int row2;
	private final int col2;

	/** The cell reached, or null before the walk and after its end. */
	public Cell cell;
	public int row;
	public int col;

	/** Walks every cell of the sheet. */
	public CellIterator(WorksheetImpl sheet)
	{
		this(sheet, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public CellIterator(WorksheetImpl sheet, CellRange range)
	{
		this(sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}

	public CellIterator(WorksheetImpl sheet, int row1, int col1, int row2, int col2)
	{
		this.sheet = sheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	/** Goes to the first cell of the block; false when the block holds none. */
	public boolean first()
	{
		row = row1;
		// Starts one column to the left so that the pre-increment in advance lands on col1 first.
		col = col1 - 1;
		return advance();
	}

	/** Goes to the next cell of the block; false at the end. */
	public boolean next()
	{
		// A null cell means the walk has not started or has ended, so next() returns false until
		// first() is called.
		return cell != null && advance();
	}

	private boolean advance()
	{
		int lastRow = Math.min(row2, sheet.getLastRowIndex());
		// Moving to a new row resets the column cursor to col1 - 1; within a row, a later call
		// continues after the column just returned.
		for (; row <= lastRow; row++, col = col1 - 1)
		{
			RowData data = sheet.getRow(row);
			if (data == null || data.cells == null)
				continue;
			int lastCol = Math.min(col2, data.cells.length - 1);
			while (++col <= lastCol)
			{
				if (data.cells[col] != null)
				{
					cell = data.cells[col];
					return true;
				}
			}
		}
		cell = null;
		return false;
	}
}
