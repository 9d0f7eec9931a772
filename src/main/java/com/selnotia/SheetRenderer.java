/*
 * Paints a range of a book's active sheet onto a given Graphics and measures ranges in pixels.
 * paint first trims the requested row and column counts to what fits inside the area less its
 * margins and writes the trimmed counts back into the caller's arrays. It then hands the fitted
 * range to drawRange through a canvas wrapping the graphics. The formula context is fixed at
 * construction, either passed in or taken from the book.
 */
package com.selnotia;

import com.selnotia.format.ShapeStyle;
import com.selnotia.render.CanvasContext;
import com.selnotia.ss.FormulaContext;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The sheet engine of a book painted without a window: into an image, onto printer pages or
 * into a PDF. It draws on the graphics it is handed, with no painter of its own.
 */
public class SheetRenderer extends com.selnotia.spreadsheet.SheetPainter
{
	private final FormulaContext formulas;

	/**
	 * @param book the book painted
	 * @param formulas the context the book's formulas are copied through
	 */
	public SheetRenderer(Workbook book, FormulaContext formulas)
	{
		// A null painter is passed to the base, so this engine draws only on graphics handed to
		// its methods.
		super(book, null);
		this.formulas = formulas;
	}

	/**
	 * The engine of a sheet shown in a panel, drawn by the panel's painter.
	 */
	public SheetRenderer(Workbook book, com.selnotia.paint.Graphics2 painter)
	{
		super(book, painter);
		this.formulas = book.getFormulaContext();
	}

	public FormulaContext getFormulaContext()
	{
		return formulas;
	}

	/**
	 * Measures rows r1..r2 and columns c1..c2 of the active sheet: the rectangle is set to their
	 * position (from A1) and size in pixels.
	 */
	public void getRangeBounds(int r1, int c1, int r2, int c2, Rectangle out)
	{
		// ShapeStyle serves only as the holder of left, top, width and height that computeBounds
		// fills.
		ShapeStyle b = new ShapeStyle();
		computeBounds(r1, c1, r2, c2, b);
		out.setBounds(b.left, b.top, b.width(), b.height());
	}

	/**
	 * Paints a range of the active sheet at (x, y) within w by h, as the sheet's view shows it
	 * (grid lines if shown, no headings).
	 *
	 * @param row the first row
	 * @param col the first column
	 * @param rows rows[0] is the number of rows to paint; it is set to the number that fitted
	 * @param cols cols[0] is the number of columns to paint; it is set to the number that fitted
	 * @param marginLeft space left free left of the range
	 * @param marginTop space left free above the range
	 * @param marginRight space left free right of the range
	 * @param marginBottom space left free below the range
	 */
	public void paint(Graphics g, int x, int y, int w, int h, int row, int col, int[] rows, int[] cols,
			int marginLeft, int marginTop, int marginRight, int marginBottom)
	{
		if (rows[0] <= 0 || cols[0] <= 0)
			return;
		prepare();
		WorksheetImpl s = getCurrentSheet();
		// The area left for cells. When the margins exceed w or h it is negative, and no row or
		// column of positive size fits.
		int aw = w - marginLeft - marginRight, ah = h - marginTop - marginBottom;
		int lastRow = row, lastCol = col;
		// A row is counted only if its whole height still fits. With ah 50 and rows 20 px high,
		// the sums 20 and 40 pass and 60 stops the loop, so two rows fit even if more were asked
		// for.
		for (int used = 0; lastRow < row + rows[0] && (used += getRowHeightPx(s, lastRow)) <= ah; )
			lastRow++;
		for (int used = 0; lastCol < col + cols[0] && (used += getColWidthPx(s, lastCol)) <= aw; )
			lastCol++;
		rows[0] = lastRow - row;
		cols[0] = lastCol - col;
		// Nothing fits, for example when the first row is taller than the area; the arrays then
		// hold 0 and nothing is drawn.
		if (rows[0] == 0 || cols[0] == 0)
			return;
		CanvasContext target = new CanvasContext(g);
		// The last row and column passed are inclusive, hence the minus one; grid lines follow the
		// sheet's default view.
		drawRange(target, x + marginLeft, y + marginTop, aw, ah, row, col, null, null,
				row, lastRow - 1, col, lastCol - 1,
				true, true, s.getDefaultView().isShowGrid(), false, false, false, false);
		target.reset();
	}
}
