package com.selnotia.ss;

/**
 * A drawing shape placed over the cells of a sheet, whose position follows its cell anchor.
 */
public interface AnchoredShape
{
	/** Whether the shape lies over the cell at (row, col). */
	boolean covers(int row, int col);

	/** Recomputes the shape's position after the rows or columns under it changed size. */
	void refresh();
}
