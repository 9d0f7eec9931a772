/*
 * Collects the areas a parsed reference names, remembering the sheet of the first area and noting
 * when a later one falls on another sheet. resolve and getSheet then refuse references that span
 * sheets. The row and column getters read the first area only, so callers check isArea or
 * isCellRef before relying on them.
 */
package com.selnotia.ss;

/**
 * What a reference text stands for once parsed in a book: the cells or areas it names, on one
 * sheet, or nothing when it names no cells of a sheet of the book.
 */
public class ParsedReference
{
	private final SheetAreas areas = new SheetAreas();
	private boolean cellRef;
	/** Set when the areas lie on more than one sheet, which no single sheet holds. */
	private boolean spread;

	/** Adds a single cell written as a cell reference, such as A1. */
	public final void addCell(WorksheetImpl sheet, int row, int col)
	{
		addArea(sheet, row, col, row, col);
		// True only when this cell is the first and only area. A second addCell, or any addArea
		// after it, leaves cellRef false, so "A1,B2" is not a cell reference.
		cellRef = areas.getCount() == 1;
	}

	/** Adds an area written as a range, such as A1:B2, or one of the areas of a union. */
	public final void addArea(WorksheetImpl sheet, int row1, int col1, int row2, int col2)
	{
		// The first area fixes the sheet; sheets are compared by identity, so any other sheet
		// object marks the reference as spread.
		if (areas.getCount() == 0)
			areas.sheet = sheet;
		else if (areas.sheet != sheet)
			spread = true;
		areas.add(new CellRange(row1, col1, row2, col2));
		// Any area added clears the cell flag; addCell sets it again right after when it applies.
		cellRef = false;
	}

	/**
	 * Puts the sheet and areas into <code>sink</code>.
	 *
	 * @return false when the reference names no areas, or areas on more than one sheet
	 */
	public final boolean resolve(SheetAreas sink)
	{
		// An empty or spread reference leaves sink as it was.
		if (areas.getCount() == 0 || spread)
			return false;
		areas.writeTo(sink);
		return true;
	}

	public final WorksheetImpl getSheet()
	{
		// Null for a reference that spans sheets, even though the first area's sheet is still
		// stored.
		return spread ? null : areas.sheet;
	}

	/** Whether the text was a single cell reference. */
	public final boolean isCellRef()
	{
		return cellRef;
	}

	/** Whether the text named exactly one area. */
	public final boolean isArea()
	{
		return areas.getCount() == 1;
	}

	/** First row of the first area. */
	public final int getRow()
	{
		// These getters expect at least one area to have been added.
		return areas.getRange(0).getFirstRow();
	}

	/** First column of the first area. */
	public final int getCol()
	{
		return areas.getRange(0).getFirstCol();
	}

	public final int getRowCount()
	{
		return areas.getRange(0).getRowCount();
	}

	public final int getColCount()
	{
		return areas.getRange(0).getColCount();
	}
}
