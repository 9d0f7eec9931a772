/*
 * Holds per-pane state on top of SheetGrid: the paint flag set by the sheet painter, a
 * PivotCellPainter made for this pane, and a reusable rectangle that computeRect fills and getRect
 * hands back. A caller computes a range's window rectangle with computeRect, then reads the
 * clipped part through getRect.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.pivot.PivotCellPainter;

/**
 * A pane of a sheet window (one of the four that frozen rows and columns make): its rectangle in
 * the window, whether the last paint showed it, the painter of its cells, and the part of a range
 * of cells that shows in it.
 */
public class CellBounds extends SheetGrid
{
	private final ShapeStyle shown = new ShapeStyle();
	private final PivotCellPainter cellPainter;
	private boolean painted;

	CellBounds(SheetPainter painter)
	{
		super(painter);
		cellPainter = new PivotCellPainter(painter, this);
	}

	void setPainted(boolean painted)
	{
		this.painted = painted;
	}

	/** Whether the last paint of the window showed this pane. */
	public boolean isPainted()
	{
		return painted;
	}

	/** Sets <code>out</code> to the rectangle of the pane in the window. */
	public void setRect(ShapeStyle out)
	{
		out.setRect(x, y, width, height);
	}

	/**
	 * Sets <code>out</code> to the window rectangle of columns c1..c2 - 1 and rows r1..r2 - 1
	 * (each corner moved by its pixel offsets), and keeps the part of it inside the pane for
	 * {@link #getRect()}.
	 */
	public void computeRect(int c1, short dx1, int r1, short dy1, int c2, short dx2, int r2, short dy2, ShapeStyle out)
	{
		// getRangeBounds takes rows before columns, so the arguments are reordered from this
		// method's column-first order.
		getRangeBounds(r1, dy1, c1, dx1, r2, dy2, c2, dx2, out);
		shown.set(out);
		// The pane's rectangle is built here from its corners (x + width, y + height), unlike
		// setRect, which passes width and height.
		shown.intersect(new ShapeStyle(x, y, x + width, y + height));
		// An empty intersection is reset to zeros, so callers can test one fixed value.
		if (shown.isEmpty())
			shown.setBounds(0, 0, 0, 0);
	}

	/** The part of the range last computed that shows in the pane; (0, 0, 0, 0) when none does. */
	public ShapeStyle getRect()
	{
		// The same object is returned each time and is overwritten by the next computeRect, so a
		// caller that needs to keep it must copy it.
		return shown;
	}

	/** The painter of the pane's cells. */
	public PivotCellPainter getCellPainter()
	{
		return cellPainter;
	}
}
