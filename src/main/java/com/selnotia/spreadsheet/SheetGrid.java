/*
 * Holds where one window pane shows a sheet, as set by place, and turns a cell range with pixel
 * offsets into window coordinates. Column widths and row heights from the painter are summed from
 * the pane's first column and row, scaled by the zoom and shifted by the pane's origin.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.WorksheetImpl;

/**
 * The cells one pane of a sheet window shows: the sheet, its first row and column, where the
 * pane lies in the window and the zoom, so that a range of cells can be placed in the window.
 */
public class SheetGrid
{
	protected final SheetPainter painter;
	protected WorksheetImpl sheet;
	protected int top, left;
	protected int x, y, width, height;
	protected int zoom = 100;

	SheetGrid(SheetPainter painter)
	{
		this.painter = painter;
	}

	/** Shows rows from <code>top</code> and columns from <code>left</code> of the sheet in x, y, w, h of the window. */
	void place(WorksheetImpl sheet, int top, int left, int x, int y, int w, int h, int zoom)
	{
		this.sheet = sheet;
		this.top = top;
		this.left = left;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.zoom = zoom;
	}

	public WorksheetImpl getSheet()
	{
		return sheet;
	}

	/**
	 * Sets <code>out</code> to the window rectangle from the corner of cell (r1, c1) moved by
	 * dx1, dy1 pixels to the corner of cell (r2, c2) moved by dx2, dy2; a range starting before
	 * the pane's first row or column starts outside the pane.
	 */
	public void getRangeBounds(int r1, short dy1, int c1, short dx1, int r2, short dy2, int c2, short dx2, ShapeStyle out)
	{
		out.setBounds(x + scale(colOffset(c1)) + dx1, y + scale(rowOffset(r1)) + dy1,
				x + scale(colOffset(c2)) + dx2, y + scale(rowOffset(r2)) + dy2);
	}

	private int colOffset(int c)
	{
		// A cell left of the pane gives a negative offset: with left = 3, column 1 lies minus the
		// widths of columns 1 to 2 from the pane's edge.
		return c >= left ? painter.getColsWidth(sheet, left, c - 1) : -painter.getColsWidth(sheet, c, left - 1);
	}

	private int rowOffset(int r)
	{
		return r >= top ? painter.getRowsHeight(sheet, top, r - 1) : -painter.getRowsHeight(sheet, r, top - 1);
	}

	private int scale(int px)
	{
		// Zoom is a percentage: 41 pixels at 150 give 61.5, rounded to 62. The dx and dy offsets
		// are added after scaling, so they are not zoomed.
		return (int) Math.round(px * zoom / 100.0);
	}
}
