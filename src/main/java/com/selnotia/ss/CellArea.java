/*
 * A CellRange that also carries the sheet it lies on. The bounds come from CellRange, and the
 * sheet can be replaced through setSheet.
 */
package com.selnotia.ss;

/**
 * A cell range on a given sheet.
 */
public class CellArea extends CellRange
{
	private WorksheetImpl sheet;

	public CellArea(int row1, int col1, int row2, int col2, WorksheetImpl sheet)
	{
		super(row1, col1, row2, col2);
		this.sheet = sheet;
	}

	public CellArea(CellRange range, WorksheetImpl sheet)
	{
		super(range);
		this.sheet = sheet;
	}

	public final WorksheetImpl getSheet()
	{
		return sheet;
	}

	public final void setSheet(WorksheetImpl sheet)
	{
		this.sheet = sheet;
	}
}
