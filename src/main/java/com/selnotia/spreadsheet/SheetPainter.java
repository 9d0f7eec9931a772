package com.selnotia.spreadsheet;

import com.selnotia.font.Font2;
import com.selnotia.format.DrawTarget;
import com.selnotia.format.ShapeStyle;
import com.selnotia.model.BorderStyle;
import com.selnotia.model.ColorRef;
import com.selnotia.paint.Graphics2;
import com.selnotia.ss.Area;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetWindowView;
import com.selnotia.ss.Selection;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.view.PaintEngine;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sheet engine: it measures the rows and columns of a book's sheet and paints ranges of it,
 * with headings, grid lines, fills, borders, merged cells and the formatted text of the cells.
 * Sizes are logical pixels (96 per inch); row heights are kept in twips and column widths in
 * 1/256 of the width of a digit of the book's default font.
 */
public class SheetPainter extends PaintEngine
{
	static final Color GRID = new Color(0xC0C0C0);
	static final Color HEADING_FILL = new Color(0xE8E8E8);
	static final Color HEADING_LINE = new Color(0x9E9E9E);
	static final Color SELECTION = new Color(0x21, 0x73, 0x46);
	static final Color SELECTION_TINT = new Color(0x21, 0x73, 0x46, 0x30);
	static final int PAD = 2;

	protected final Workbook book;
	private int sheetIndex = -1;
	private int opDepth;
	private int[] textSelection = {0, 0};
	private int extentRow, extentCol;
	private final Map<String, Font> fonts = new HashMap<>();
	/** The rectangle of the window last painted. */
	private final ShapeStyle bounds = new ShapeStyle();
	/** The panes of the window as sheet views number them: 0 the scrolled cells, 1 the frozen rows above them, 2 the frozen columns left of them, 3 the frozen corner. */
	private final CellBounds[] panes = new CellBounds[4];
	private com.selnotia.ss.pivot.PivotAreaRenderer pivotAreas;

	public SheetPainter(Workbook book, Graphics2 painter)
	{
		super(painter);
		this.book = book;
		this.owner = book;
		for (int i = 0; i < panes.length; i++)
			panes[i] = new CellBounds(this);
	}

	public Workbook getBook()
	{
		return book;
	}

	/** The theme of the book painted, its theme part as read or set; null for a book with none. */
	public String getTheme()
	{
		return book.themeXml;
	}

	/** The sheet painted: the one set by {@link #setSheet(int)}, else the book's active sheet. */
	public WorksheetImpl getCurrentSheet()
	{
		if (sheetIndex >= 0 && sheetIndex < book.getSheetCount())
			return book.getSheetAt(sheetIndex);
		WorksheetImpl active = book.getSelection().getActiveSheet();
		return active != null ? active : book.getSheetAt(0);
	}

	/**
	 * Makes the sheet the one shown and worked on: the book's active sheet, selected alone.
	 */
	public void selectSheet(com.selnotia.Sheet sheet)
	{
		Area area = book.getSelection();
		for (int i = 0; i < book.getSheetCount(); i++)
			if (book.getSheetAt(i) == (Object) sheet)
			{
				area.setActiveSheet(i);
				for (int j = 0; j < book.getSheetCount(); j++)
					if (j != i)
						area.select(j, false);
				sheetIndex = -1;
				resetLayout();
				return;
			}
	}

	/**
	 * Selects the cells a reference names ("B3", "A1:C4", "Sheet2!B:D"); its first cell becomes
	 * the active cell. A reference to another sheet makes that sheet the current one.
	 */
	public void selectReference(String ref, com.selnotia.util.FormulaOptions options) throws InvalidArgumentException
	{
		int bang = ref.lastIndexOf('!');
		if (bang > 0)
		{
			String name = ref.substring(0, bang);
			if (name.length() > 1 && name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'')
				name = name.substring(1, name.length() - 1).replace("''", "'");
			int index = -1;
			for (int i = 0; i < book.getSheetCount(); i++)
				if (book.getSheetAt(i).getName().equalsIgnoreCase(name))
					index = i;
			if (index < 0)
				throw new InvalidArgumentException("InvalidReference: " + ref);
			selectSheet(book.getSheetAt(index));
		}
		CellRange r = new com.selnotia.util.RangeParser().parseRange(ref);
		getSelectionSet().selectRange(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
	}

	/** The context of the painter this engine draws for, which guards the painting. */
	public com.selnotia.util.LockingContext getLockingContext()
	{
		return delegate != null ? delegate.getLockingContext() : null;
	}

	/** The charts on the current sheet, in drawing order. */
	public List<com.selnotia.ss.ChartModel> getCharts()
	{
		List<com.selnotia.ss.ChartModel> charts = new ArrayList<>();
		WorksheetImpl s = getCurrentSheet();
		if (s.hasDrawing())
		{
			com.selnotia.drawing.DrawingContainer d = s.getDrawingMain();
			for (int i = 0; i < d.getCount(); i++)
				if (d.getShape(i) instanceof com.selnotia.ss.ChartModel && !d.getShape(i).isDeleted())
					charts.add((com.selnotia.ss.ChartModel) d.getShape(i));
		}
		return charts;
	}

	/** The data validations of the current sheet. */
	public List<DataValidation> getValidations()
	{
		WorksheetImpl s = getCurrentSheet();
		List<DataValidation> list = new ArrayList<>();
		for (int i = 0; i < s.getDataValidationCount(); i++)
			list.add(s.getDataValidation(i));
		return list;
	}

	/** The book's window: its selected sheets and the active one. */
	public Area getSheetView()
	{
		return book.getSelection();
	}

	/** The view of the current sheet: panes, zoom, what it shows. */
	public SheetWindowView getViewState()
	{
		return getCurrentSheet().getDefaultView();
	}

	/** The selected ranges and active cell of the current sheet. */
	public Selection getSelectionSet()
	{
		return getViewState().getSelection();
	}

	/** The selection of whichever sheet the window shows, read when asked. */
	public java.util.function.Supplier<Selection> getSelectionState()
	{
		return this::getSelectionSet;
	}

	/** Puts the shapes selected in the view into a copy of the selection, in order, with their focus. */
	public void fillSelection(Selection target)
	{
		Selection own = getSelectionSet();
		if (own == target || !own.hasShapeSelection())
			return;
		com.selnotia.drawing.ShapeSelection from = own.getShapeSelection(), to = target.getShapeSelection();
		to.kind = from.kind;
		for (int i = 0; i < from.size(); i++)
			to.add(from.get(i));
		// adding a shape again only gives it the focus
		if (from.getFocus() != null)
			to.add(from.getFocus());
	}

	public int getActiveRow()
	{
		return getSelectionSet().getActiveRow();
	}

	public int getActiveCol()
	{
		return getSelectionSet().getActiveColumn();
	}

	/**
	 * Enters an operation on the book: the book is locked for this thread until the matching
	 * {@link #exitOp()}. Operations nest.
	 */
	public void enterOp()
	{
		book.getContext().lock();
		opDepth++;
	}

	/** Leaves an operation; the outermost one repaints the painter if the layout changed. */
	public void exitOp()
	{
		boolean outer = --opDepth == 0;
		book.getContext().unlock();
		if (outer && !isValid())
			repaint();
	}

	/** Asks the painter, if there is one, to paint everything again. */
	public void repaint()
	{
		if (delegate != null)
			delegate.repaint(0, 0, delegate.width, delegate.height);
	}

	/** Drops the layout and shows the sheet again from its first visible cell. */
	public void resetLayout()
	{
		invalidate();
		repaint();
	}

	/**
	 * Scrolls the view so that rows row..rowEnd and columns col..colEnd show; with
	 * <code>center</code> the range is put in the middle of the window. An end of 0 keeps that
	 * axis where it starts.
	 */
	public void scrollTo(int row, int col, int rowEnd, int colEnd, boolean center)
	{
		SheetWindowView view = getViewState();
		WorksheetImpl s = getCurrentSheet();
		int pane = view.getActivePane();
		int top = row, left = col;
		if (center && delegate != null && delegate.height > 0)
		{
			int rows = Math.max(0, (rowEnd > 0 ? rowEnd : row) - row + 1);
			int spare = (delegate.height - getRowsHeight(s, row, row + rows - 1)) / 2;
			while (top > 0 && spare > 0)
				spare -= getRowHeightPx(s, --top);
			int cols = Math.max(0, (colEnd > 0 ? colEnd : col) - col + 1);
			spare = (delegate.width - getColsWidth(s, col, col + cols - 1)) / 2;
			while (left > 0 && spare > 0)
				spare -= getColWidthPx(s, --left);
		}
		boolean moved = view.setRowHeight(pane, top) | view.setColumnWidth(pane, left);
		if (moved)
			resetLayout();
	}

	/**
	 * Splits the view at a cell: rows top..rowEnd-1 and columns left..colEnd-1 make the panes
	 * above and to the left (an end of 0 leaves that axis unsplit); with <code>freeze</code> they
	 * stay put while the rest scrolls, else the split is one the user can move.
	 */
	public void freezePanes(int top, int left, int rowEnd, int colEnd, boolean freeze)
	{
		SheetWindowView view = getViewState();
		WorksheetImpl s = getCurrentSheet();
		view.resetPanes();
		view.setRowHeight(3, top);
		view.setColumnWidth(3, left);
		int rows = rowEnd > 0 ? Math.max(0, rowEnd - top) : 0, cols = colEnd > 0 ? Math.max(0, colEnd - left) : 0;
		if (freeze)
			view.freezePanes(rows, cols);
		else if (rows > 0 || cols > 0)
			// an open split is kept in twips
			view.setPane(false, false, cols > 0 ? getColsWidth(s, left, colEnd - 1) * 15 : 0,
					rows > 0 ? getRowsHeight(s, top, rowEnd - 1) * 15 : 0, top + rows, left + cols,
					rows > 0 && cols > 0 ? 0 : cols > 0 ? 1 : 2);
		resetLayout();
	}

	/** Removes the panes: one pane is left, starting where the top left one started. */
	public void unfreezePanes()
	{
		getViewState().resetPanes();
		resetLayout();
	}

	/** Drops the fonts and pictures kept for painting and shows the sheet afresh. */
	public void dispose()
	{
		fonts.clear();
		pictures.clear();
		chartSources.clear();
		resetLayout();
		if (pivotAreas != null)
			book.getListeners().removeChangeListener(pivotAreas);
		pivotAreas = null;
	}

	/**
	 * Sets the characters selected in the text of the object being edited, from
	 * <code>from</code> up to <code>to</code>.
	 */
	public void setTextSelection(int from, int to) throws InvalidArgumentException
	{
		if (from < 0 || to < from)
			throw new InvalidArgumentException("InvalidArgument");
		textSelection = new int[]{from, to};
	}

	/** The selected characters of the text being edited, as the last setTextSelection gave them. */
	public int[] getTextSelection()
	{
		return textSelection.clone();
	}

	/** The cells that show in the painter's window: left column, top row, right column, bottom row. */
	public ShapeStyle getViewport()
	{
		WorksheetImpl s = getCurrentSheet();
		SheetWindowView view = getViewState();
		int top = Math.max(0, view.getTopRow()), left = Math.max(0, view.getLeftColumn());
		int width = delegate != null && delegate.width > 0 ? delegate.width : 1024;
		int height = delegate != null && delegate.height > 0 ? delegate.height : 768;
		int r = top, c = left;
		for (int used = getRowHeightPx(s, r); used < height && r < CellRange.MAX_ROW; used += getRowHeightPx(s, ++r))
			;
		for (int used = getColWidthPx(s, c); used < width && c < CellRange.MAX_COL; used += getColWidthPx(s, ++c))
			;
		return new ShapeStyle(left, top, c, r);
	}

	/**
	 * Brings the layout of the cells in the viewport up to date, at most <code>limit</code> rows
	 * of it.
	 */
	public void recalcLayout(ShapeStyle viewport, int limit)
	{
		validate();
		WorksheetImpl s = getCurrentSheet();
		int last = Math.min(viewport.bottom, viewport.top + limit - 1);
		for (int r = viewport.top; r <= last; r++)
			if (s.isRowHeightAutomatic(r) && s.getLastColForRow(r) >= 0)
				autoFitRow(s, r);
	}

	/** Sets the height of an automatic row to what its wrapped text and fonts need. */
	private void autoFitRow(WorksheetImpl s, int r)
	{
		int need = 0;
		java.awt.image.BufferedImage scratch = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = scratch.createGraphics();
		com.selnotia.render.CanvasContext t = new com.selnotia.render.CanvasContext(g);
		for (int c = 0; c <= s.getLastColForRow(r); c++)
		{
			CellFormat f = formatOf(s, r, c);
			Font2 font = f != null && f.getFont() != null ? f.getFont() : book.getDefaultFont();
			boolean bigger = font != null && book.getDefaultFont() != null && font.height > book.getDefaultFont().height;
			// single lines in the default font fit the default height
			if (s.getType(r, c) == 0 || s.getMergedCell(r, c) != null || !bigger && (f == null || !f.isWrapped()))
				continue;
			t.setFont(awtFont(font));
			int lines = 1;
			if (f != null && f.isWrapped())
			{
				List<String> out = new ArrayList<>();
				wrapLines(t, shownText(s, r, c), Math.max(1, getColWidthPx(s, c) - 2 * PAD), out);
				lines = out.size();
			}
			need = Math.max(need, lines * t.getFontHeight() + 2 * PAD);
		}
		g.dispose();
		int twips = need * 15;
		if (need > 0 && twips != s.getRowHeight(r))
			try
			{
				s.setRowHeight(r, r, Math.max(twips, s.getDefaultRowHeight()), false, false);
			}
			catch (InvalidArgumentException e)
			{
				// a row the sheet refuses keeps its height
			}
	}

	/**
	 * Fits the widths of columns col1..col2 to the text of rows row1..row2; with
	 * <code>rowSpan</code> only the cells of the range count, else whole columns.
	 */
	public void autoFitColumns(int row1, int col1, int row2, int col2, boolean rowSpan) throws InvalidArgumentException
	{
		WorksheetImpl s = getCurrentSheet();
		if (book.getListenerCount() > 0)
			s.setColWidthAuto(row1, col1, row2, col2, rowSpan);
		else
			fitColumns(s, rowSpan ? row1 : 0, Math.min(rowSpan ? row2 : Integer.MAX_VALUE, s.getLastRowIndex()), col1, col2);
		invalidate();
	}

	/** Sizes each column to the widest text its cells in rows r1..r2 show, in their fonts. */
	private void fitColumns(WorksheetImpl s, int r1, int r2, int c1, int c2) throws InvalidArgumentException
	{
		java.awt.image.BufferedImage scratch = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = scratch.createGraphics();
		com.selnotia.render.CanvasContext t = new com.selnotia.render.CanvasContext(g);
		for (int c = c1; c <= c2; c++)
		{
			int widest = 0;
			for (int r = r1; r <= r2; r++)
			{
				if (s.getType(r, c) == 0 || s.getMergedCell(r, c) != null)
					continue;
				CellFormat f = formatOf(s, r, c);
				t.setFont(awtFont(f != null && f.getFont() != null ? f.getFont() : book.getDefaultFont()));
				widest = Math.max(widest, t.getTextWidth(shownText(s, r, c)));
			}
			if (widest > 0)
				s.setColWidth(c, c, (int) Math.round((widest + 2 * PAD) * 256.0 / getDigitWidth()), false);
		}
		g.dispose();
	}

	/** Paints sheet <code>index</code> from now on; -1 paints the book's active sheet. */
	public void setSheet(int index)
	{
		if (index != sheetIndex)
		{
			sheetIndex = index;
			invalidate();
		}
	}

	/** The last row and column with content, as of the last layout. */
	public int getExtentRow()
	{
		validate();
		return extentRow;
	}

	public int getExtentCol()
	{
		validate();
		return extentCol;
	}

	@Override
	public void layout()
	{
		WorksheetImpl s = getCurrentSheet();
		extentRow = Math.max(0, s.getLastRow());
		extentCol = Math.max(0, s.getLastCol());
	}

	// ---- measures ----

	/** The width of a digit of the default font, the unit of column widths. */
	public int getDigitWidth()
	{
		Font2 f = book.getDefaultFont();
		int twips = f != null && f.height > 0 ? f.height : 200;
		return Math.max(1, (int) Math.round(twips / 15.0 * 0.525));
	}

	/** The width of a column in pixels; 0 when it is hidden. */
	public int getColWidthPx(WorksheetImpl s, int col)
	{
		if (s.isColHidden(col))
			return 0;
		return (int) Math.round(s.getColWidth(col) / 256.0 * getDigitWidth());
	}

	/** The height of a row in pixels; 0 when it is hidden. */
	public int getRowHeightPx(WorksheetImpl s, int row)
	{
		if (s.isRowHidden(row))
			return 0;
		return (int) Math.round(s.getRowHeight(row) / 15.0);
	}

	/** The pixel width of columns <code>c1</code> to <code>c2</code>, inclusive. */
	public int getColsWidth(WorksheetImpl s, int c1, int c2)
	{
		int w = 0;
		for (int c = c1; c <= c2; c++)
			w += getColWidthPx(s, c);
		return w;
	}

	public int getRowsHeight(WorksheetImpl s, int r1, int r2)
	{
		int h = 0;
		for (int r = r1; r <= r2; r++)
			h += getRowHeightPx(s, r);
		return h;
	}

	/** The height of the column heading band. */
	public int getHeadingHeight(WorksheetImpl s)
	{
		return Math.max(16, (int) Math.round(s.getDefaultRowHeight() / 15.0));
	}

	/** The width of the row heading band, wide enough for the number of the last row. */
	public int getHeadingWidth(int lastRow)
	{
		int digits = Integer.toString(lastRow + 1).length();
		return (Math.max(digits, 2) + 1) * getDigitWidth() + 2 * PAD;
	}

	/**
	 * The cell under a point of a window that shows row <code>top</code> and column
	 * <code>left</code> first, past the headings the sheet's view shows and at its zoom:
	 * <code>bounds</code> gets the column and row as x and y, and the columns and rows the cell
	 * spans (its merged area) as width and height. A point on the headings gives column or row -1.
	 * Returns 0.
	 */
	public short findCell(int x, int y, int top, int left, java.awt.Rectangle bounds)
	{
		WorksheetImpl s = getCurrentSheet();
		SheetWindowView view = s.getDefaultView();
		boolean headings = view.isShowRowHeaders() || view.isShowColumnHeaders();
		int zoom = view.getZoom() > 0 ? view.getZoom() : 100;
		// past the frozen rows and columns the window goes on at the first scrolled ones
		int fr = view.isFrozen() && view.hasRowSplit() ? view.getSplitY() : 0, fc = view.isFrozen() && view.hasColumnSplit() ? view.getSplitX() : 0;
		int px = (int) (x * 100L / zoom) - (headings ? getHeadingWidth((fr > 0 ? view.getPaneTopRow() : top) + 200) : 0);
		int py = (int) (y * 100L / zoom) - (headings ? getHeadingHeight(s) : 0);
		int col = -1, row = -1;
		if (px >= 0)
			for (int c = left, used = 0; c < CellRange.MAX_COL && col < 0; c = c + 1 == left + fc ? Math.max(c + 1, view.getPaneLeftColumn()) : c + 1)
				if ((used += getColWidthPx(s, c)) > px)
					col = c;
		if (py >= 0)
			for (int r = top, used = 0; r < CellRange.MAX_ROW && row < 0; r = r + 1 == top + fr ? Math.max(r + 1, view.getPaneTopRow()) : r + 1)
				if ((used += getRowHeightPx(s, r)) > py)
					row = r;
		CellRange m = row >= 0 && col >= 0 ? s.getMergedCell(row, col) : null;
		if (m != null)
			bounds.setBounds(m.getFirstCol(), m.getFirstRow(), m.getLastCol() - m.getFirstCol() + 1, m.getLastRow() - m.getFirstRow() + 1);
		else
			bounds.setBounds(col, row, 1, 1);
		return 0;
	}

	/**
	 * The pixel rectangle of rows r1..r2 and columns c1..c2, with A1 at the origin.
	 */
	public void computeBounds(int r1, int c1, int r2, int c2, ShapeStyle out)
	{
		WorksheetImpl s = getCurrentSheet();
		int x = getColsWidth(s, 0, c1 - 1), y = getRowsHeight(s, 0, r1 - 1);
		out.setBounds(x, y, x + getColsWidth(s, c1, c2), y + getRowsHeight(s, r1, r2));
	}

	/**
	 * The pixel rectangle of a range given by fractional rows and columns (as drawings are
	 * anchored): row 2.5 is the middle of the third row.
	 */
	public void computeBounds(double r1, double c1, double r2, double c2, ShapeStyle out)
	{
		WorksheetImpl s = getCurrentSheet();
		out.setBounds(colPos(s, c1), rowPos(s, r1), colPos(s, c2), rowPos(s, r2));
	}

	private int colPos(WorksheetImpl s, double c)
	{
		int whole = (int) Math.floor(c);
		return getColsWidth(s, 0, whole - 1) + (int) Math.round((c - whole) * getColWidthPx(s, whole));
	}

	private int rowPos(WorksheetImpl s, double r)
	{
		int whole = (int) Math.floor(r);
		return getRowsHeight(s, 0, whole - 1) + (int) Math.round((r - whole) * getRowHeightPx(s, whole));
	}

	// ---- painting ----

	/** Where the cells of a window start: panes, headings and the first rows and columns shown. */
	final class Window
	{
		final int top, left, top2, left2, frozenRows, frozenCols, hw, hh, frozenH, frozenW, zoom;

		Window(WorksheetImpl s, SheetWindowView view, boolean headings)
		{
			top = Math.max(0, view.getTopRow());
			left = Math.max(0, view.getLeftColumn());
			frozenRows = view.isFrozen() && view.hasRowSplit() ? view.getSplitY() : 0;
			frozenCols = view.isFrozen() && view.hasColumnSplit() ? view.getSplitX() : 0;
			top2 = frozenRows > 0 ? view.getPaneTopRow() : top;
			left2 = frozenCols > 0 ? view.getPaneLeftColumn() : left;
			hw = headings ? getHeadingWidth(top2 + 200) : 0;
			hh = headings ? getHeadingHeight(s) : 0;
			frozenH = getRowsHeight(s, top, top + frozenRows - 1);
			frozenW = getColsWidth(s, left, left + frozenCols - 1);
			zoom = view.getZoom() > 0 ? view.getZoom() : 100;
		}

		/** Where the scrolled cells start. */
		int originX()
		{
			return hw + frozenW;
		}

		int originY()
		{
			return hh + frozenH;
		}
	}

	/** Pane <code>i</code> of the window (numbered as {@link #panes}), as the last paint laid it out. */
	public CellBounds getPaneAt(int i)
	{
		return panes[i];
	}

	public CellBounds getRange(int i)
	{
		return panes[i];
	}

	public SheetGrid getGrid(int i)
	{
		return panes[i];
	}

	/** Whether the last paint showed pane <code>i</code>: the frozen panes show only while rows or columns are frozen. */
	public boolean isPainted(int i)
	{
		return panes[i].isPainted();
	}

	/** The number of columns left of the first one pane <code>i</code> shows. */
	public int getColCount(int i)
	{
		return panes[i].left;
	}

	/** The number of rows above the first one pane <code>i</code> shows. */
	public int getRowCount(int i)
	{
		return panes[i].top;
	}

	/** The painter of the areas of the pivot table under the active cell, made on first use. */
	public com.selnotia.ss.pivot.PivotAreaRenderer getPivotAreaRenderer()
	{
		if (pivotAreas == null)
			pivotAreas = new com.selnotia.ss.pivot.PivotAreaRenderer(this);
		return pivotAreas;
	}

	/** The rectangle of the window last painted; it stays the same object as the window changes. */
	public ShapeStyle getBounds()
	{
		return bounds;
	}

	/** Lays the four panes out as paint shows them, in the window's pixels (the zoom applied). */
	private void placePanes(WorksheetImpl s, Window win, int lw, int lh)
	{
		int z = win.zoom, ox = win.originX(), oy = win.originY();
		boolean rows = win.frozenRows > 0, cols = win.frozenCols > 0;
		panes[0].place(s, win.top2, win.left2, ox * z / 100, oy * z / 100, (lw - ox) * z / 100, (lh - oy) * z / 100, z);
		panes[1].place(s, win.top, win.left2, ox * z / 100, win.hh * z / 100, (lw - ox) * z / 100, win.frozenH * z / 100, z);
		panes[2].place(s, win.top2, win.left, win.hw * z / 100, oy * z / 100, win.frozenW * z / 100, (lh - oy) * z / 100, z);
		panes[3].place(s, win.top, win.left, win.hw * z / 100, win.hh * z / 100, win.frozenW * z / 100, win.frozenH * z / 100, z);
		panes[0].setPainted(true);
		panes[1].setPainted(rows);
		panes[2].setPainted(cols);
		panes[3].setPainted(rows && cols);
	}

	/**
	 * Paints the sheet as it shows in a window: at its zoom, from its first visible row and
	 * column, with its frozen panes and the headings and grid lines its view asks for, within the
	 * rectangle.
	 */
	@Override
	public void paint(DrawTarget t, int x, int y, int w, int h)
	{
		validate();
		WorksheetImpl s = getCurrentSheet();
		SheetWindowView view = s.getDefaultView();
		boolean headings = view.isShowRowHeaders() || view.isShowColumnHeaders();
		Window win = new Window(s, view, headings);
		int width = x + w, height = y + h;
		if (delegate != null && delegate.width > 0)
		{
			width = delegate.width;
			height = delegate.height;
		}
		t.save();
		t.clipTo(new ShapeStyle(x, y, x + w, y + h));
		t.setFillColor(Color.WHITE);
		t.fillRect(x, y, w, h);
		t.setZoom(t.getZoom() * win.zoom / 100);
		int lw = (int) Math.ceil(width * 100.0 / win.zoom), lh = (int) Math.ceil(height * 100.0 / win.zoom);
		int r2 = win.top2, c2 = win.left2;
		for (int used = win.originY(); used < lh && r2 < CellRange.MAX_ROW; r2++)
			used += getRowHeightPx(s, r2);
		for (int used = win.originX(); used < lw && c2 < CellRange.MAX_COL; c2++)
			used += getColWidthPx(s, c2);
		int fr = win.frozenRows, fc = win.frozenCols;
		int[] frozenRowBlock = {win.top, win.top + fr - 1}, frozenColBlock = {win.left, win.left + fc - 1};
		int[] rowBlock = {win.top2, r2}, colBlock = {win.left2, c2};
		bounds.setBounds(0, 0, width, height);
		placePanes(s, win, lw, lh);
		if (headings)
			drawHeadings(t, 0, 0, win.hw, win.hh, fc > 0 ? new int[][]{frozenColBlock, colBlock} : new int[][]{colBlock},
					fr > 0 ? new int[][]{frozenRowBlock, rowBlock} : new int[][]{rowBlock});
		boolean grid = view.isShowGrid();
		int ox = win.originX(), oy = win.originY();
		if (fr > 0 && fc > 0)
			drawRange(t, win.hw, win.hh, win.frozenW, win.frozenH, 0, 0, null, null, frozenRowBlock[0], frozenRowBlock[1],
					frozenColBlock[0], frozenColBlock[1], true, true, grid, false, false, false, false);
		if (fr > 0)
			drawRange(t, ox, win.hh, lw - ox, win.frozenH, 0, 0, null, null, frozenRowBlock[0], frozenRowBlock[1],
					win.left2, c2, true, true, grid, false, false, false, false);
		if (fc > 0)
			drawRange(t, win.hw, oy, win.frozenW, lh - oy, 0, 0, null, null, win.top2, r2,
					frozenColBlock[0], frozenColBlock[1], true, true, grid, false, false, false, false);
		drawRange(t, ox, oy, lw - ox, lh - oy, 0, 0, null, null, win.top2, r2, win.left2, c2,
				true, true, grid, false, false, false, false);
		t.setLineColor(Color.DARK_GRAY);
		t.setStroke(1f, null);
		t.beginStroke();
		if (fr > 0)
			t.drawLine(0, oy - 1, lw, oy - 1);
		if (fc > 0)
			t.drawLine(ox - 1, 0, ox - 1, lh);
		t.restore();
		if (s.getPivotRangeCount() > 0)
		{
			getPivotAreaRenderer().paint(t, x, y, w, h);
			t.finish();
		}
	}

	/**
	 * Paints what lies above the cells in a window: the selected ranges and the frame of the
	 * active cell.
	 */
	@Override
	public void print(DrawTarget t, int x, int y, int w, int h)
	{
		WorksheetImpl s = getCurrentSheet();
		SheetWindowView view = s.getDefaultView();
		Selection sel = view.getSelection();
		if (sel == null)
			return;
		Window win = new Window(s, view, view.isShowRowHeaders() || view.isShowColumnHeaders());
		ShapeStyle r = new ShapeStyle();
		t.save();
		t.clipTo(new ShapeStyle(x, y, x + w, y + h));
		t.setZoom(t.getZoom() * win.zoom / 100);
		// each pane shows the selection from its own first row and column (panes numbered as panes)
		for (int p = 0; p < 4; p++)
		{
			if (p % 2 == 1 && win.frozenRows == 0 || p >= 2 && win.frozenCols == 0)
				continue;
			int top = p % 2 == 1 ? win.top : win.top2, left = p >= 2 ? win.left : win.left2;
			int ox = p >= 2 ? win.hw : win.originX(), oy = p % 2 == 1 ? win.hh : win.originY();
			t.save();
			t.clipTo(new ShapeStyle(ox, oy, p >= 2 ? ox + win.frozenW : Integer.MAX_VALUE / 4, p % 2 == 1 ? oy + win.frozenH : Integer.MAX_VALUE / 4));
			for (int i = 0; i < sel.getRangeCount(); i++)
			{
				CellRange cr = sel.getRange(i);
				if (cr == null || (cr.getFirstRow() == cr.getLastRow() && cr.getFirstCol() == cr.getLastCol()))
					continue;
				rangeRect(s, top, left, cr.getFirstRow(), cr.getFirstCol(), cr.getLastRow(), cr.getLastCol(), r);
				t.setFillColor(SELECTION_TINT);
				t.fillRect(ox + r.left, oy + r.top, r.width(), r.height());
			}
			int ar = sel.getActiveRow(), ac = sel.getActiveColumn();
			CellRange m = s.getMergedCell(ar, ac);
			if (m != null)
				rangeRect(s, top, left, m.getFirstRow(), m.getFirstCol(), m.getLastRow(), m.getLastCol(), r);
			else
				rangeRect(s, top, left, ar, ac, ar, ac, r);
			t.setLineColor(SELECTION);
			t.setStroke(2f, null);
			t.beginStroke();
			t.drawRectangle(ox + r.left, oy + r.top, r.width() - 1, r.height() - 1);
			t.restore();
		}
		t.restore();
	}

	/** The rectangle of a range relative to the cell at (top, left). */
	private void rangeRect(WorksheetImpl s, int top, int left, int r1, int c1, int r2, int c2, ShapeStyle out)
	{
		int x = c1 >= left ? getColsWidth(s, left, c1 - 1) : -getColsWidth(s, c1, left - 1);
		int y = r1 >= top ? getRowsHeight(s, top, r1 - 1) : -getRowsHeight(s, r1, top - 1);
		out.setBounds(x, y, x + getColsWidth(s, c1, c2), y + getRowsHeight(s, r1, r2));
	}

	/**
	 * Paints rows rowStart..rowEnd and columns colStart..colEnd of the sheet at (x, y), clipped
	 * to w by h. colDX and rowDY give the widths and heights of the columns and rows from left
	 * and top on; null takes the sheet's.
	 *
	 * @param cells paints the fills, text and borders of the cells
	 * @param drawings paints the pictures, shapes and charts of the sheet
	 * @param gridlines paints grid lines between the cells
	 * @param headings paints the column letters above and the row numbers beside the range
	 * @param blackAndWhite paints all colours as black on white
	 * @param draft leaves out fills and drawings
	 * @param scaled scales the range down to fit w by h
	 */
	public void drawRange(DrawTarget t, int x, int y, int w, int h, int top, int left,
			int[] colDX, int[] rowDY, int rowStart, int rowEnd, int colStart, int colEnd,
			boolean cells, boolean drawings, boolean gridlines, boolean headings,
			boolean blackAndWhite, boolean draft, boolean scaled)
	{
		if (rowEnd < rowStart || colEnd < colStart)
			return;
		WorksheetImpl s = getCurrentSheet();
		Grid g = new Grid(s, top, left, colDX, rowDY, rowStart, rowEnd, colStart, colEnd);
		int hw = headings ? getHeadingWidth(rowEnd) : 0, hh = headings ? getHeadingHeight(s) : 0;
		short savedMode = t.getRenderMode();
		t.save();
		t.clipTo(new ShapeStyle(x, y, x + w, y + h));
		t.translate(x, y);
		if (scaled)
		{
			double f = Math.min(1.0, Math.min(w / (double) (hw + g.width), h / (double) (hh + g.height)));
			if (f < 1.0)
			{
				com.selnotia.format.Paint p = t.getPaint();
				p.scale(f, f);
				t.setPaint(p);
			}
		}
		if (blackAndWhite)
			t.setRenderMode((short) 1);
		if (headings)
			drawHeadings(t, s, g, hw, hh);
		t.translate(hw, hh);
		t.clipTo(new ShapeStyle(0, 0, g.width, g.height));
		if (cells && !draft)
			drawFills(t, s, g);
		if (gridlines)
			drawGrid(t, s, g);
		if (cells)
		{
			drawTexts(t, s, g);
			drawBorders(t, s, g);
		}
		if (drawings && !draft && s.hasDrawing())
			drawPictures(t, s, g);
		t.restore();
		t.setRenderMode(savedMode);
	}

	/** The column and row positions of a painted range. */
	final class Grid
	{
		final int r1, r2, c1, c2;
		final int[] xs, ys;
		final int width, height;
		private final int top, left;
		private final int[] colDX, rowDY;
		private final WorksheetImpl s;
		/** The formats the cells are painted with, their conditional formats applied. */
		final Map<Long, CellFormat> formats = new HashMap<>();

		Grid(WorksheetImpl s, int top, int left, int[] colDX, int[] rowDY, int r1, int r2, int c1, int c2)
		{
			this.s = s;
			this.top = top;
			this.left = left;
			this.colDX = colDX;
			this.rowDY = rowDY;
			this.r1 = r1;
			this.r2 = r2;
			this.c1 = c1;
			this.c2 = c2;
			xs = new int[c2 - c1 + 2];
			ys = new int[r2 - r1 + 2];
			for (int c = c1; c <= c2; c++)
				xs[c - c1 + 1] = xs[c - c1] + colW(c);
			for (int r = r1; r <= r2; r++)
				ys[r - r1 + 1] = ys[r - r1] + rowH(r);
			width = xs[xs.length - 1];
			height = ys[ys.length - 1];
		}

		int colW(int c)
		{
			if (colDX != null && c - left >= 0 && c - left < colDX.length)
				return s.isColHidden(c) ? 0 : colDX[c - left];
			return getColWidthPx(s, c);
		}

		int rowH(int r)
		{
			if (rowDY != null && r - top >= 0 && r - top < rowDY.length)
				return s.isRowHidden(r) ? 0 : rowDY[r - top];
			return getRowHeightPx(s, r);
		}

		/** The x of the left edge of column c, which may lie outside the range. */
		int x(int c)
		{
			if (c >= c1 && c <= c2 + 1)
				return xs[c - c1];
			if (c < c1)
			{
				int x = 0;
				for (int i = c; i < c1; i++)
					x -= colW(i);
				return x;
			}
			int x = width;
			for (int i = c2 + 1; i < c; i++)
				x += colW(i);
			return x;
		}

		int y(int r)
		{
			if (r >= r1 && r <= r2 + 1)
				return ys[r - r1];
			if (r < r1)
			{
				int y = 0;
				for (int i = r; i < r1; i++)
					y -= rowH(i);
				return y;
			}
			int y = height;
			for (int i = r2 + 1; i < r; i++)
				y += rowH(i);
			return y;
		}
	}

	private void drawHeadings(DrawTarget t, WorksheetImpl s, Grid g, int hw, int hh)
	{
		drawHeadings(t, 0, 0, hw, hh, new Grid[]{g}, new Grid[]{g});
	}

	/**
	 * Paints the heading bands at (x, y) for blocks of columns laid side by side and blocks of
	 * rows laid one below the other (as print titles and the rows of a page are): the column
	 * letters above, the row numbers at the left, hw wide and hh high.
	 *
	 * @param colBlocks first and last column of each block
	 * @param rowBlocks first and last row of each block
	 */
	public void drawHeadings(DrawTarget t, int x, int y, int hw, int hh, int[][] colBlocks, int[][] rowBlocks)
	{
		WorksheetImpl s = getCurrentSheet();
		Grid[] cols = new Grid[colBlocks.length], rows = new Grid[rowBlocks.length];
		for (int i = 0; i < cols.length; i++)
			cols[i] = new Grid(s, 0, 0, null, null, 0, 0, colBlocks[i][0], colBlocks[i][1]);
		for (int i = 0; i < rows.length; i++)
			rows[i] = new Grid(s, 0, 0, null, null, rowBlocks[i][0], rowBlocks[i][1], 0, 0);
		t.save();
		t.translate(x, y);
		drawHeadings(t, 0, 0, hw, hh, cols, rows);
		t.restore();
	}

	private void drawHeadings(DrawTarget t, int x, int y, int hw, int hh, Grid[] cols, Grid[] rows)
	{
		int width = 0, height = 0;
		for (Grid g : cols)
			width += g.width;
		for (Grid g : rows)
			height += g.height;
		t.setFont(awtFont(book.getDefaultFont()));
		t.setFillColor(HEADING_FILL);
		t.fillRect(0, 0, hw + width, hh);
		t.fillRect(0, hh, hw, height);
		t.setLineColor(HEADING_LINE);
		t.setStroke(1f, null);
		t.beginStroke();
		t.setTextColor(Color.BLACK);
		t.setTextAlignment(1);
		int base = (hh + t.getAscent() - t.getDescent()) / 2;
		int left = hw;
		for (Grid g : cols)
		{
			for (int c = g.c1; c <= g.c2; c++)
			{
				int x0 = left + g.x(c), x1 = left + g.x(c + 1);
				if (x1 == x0)
					continue;
				t.drawLine(x1 - 1, 0, x1 - 1, hh - 1);
				t.save();
				t.clipTo(new ShapeStyle(x0, 0, x1, hh));
				t.drawText(columnName(c), (x0 + x1) / 2, base);
				t.restore();
			}
			left += g.width;
		}
		int top = hh;
		for (Grid g : rows)
		{
			for (int r = g.r1; r <= g.r2; r++)
			{
				int y0 = top + g.y(r), y1 = top + g.y(r + 1);
				if (y1 == y0)
					continue;
				t.drawLine(0, y1 - 1, hw - 1, y1 - 1);
				t.save();
				t.clipTo(new ShapeStyle(0, y0, hw, y1));
				t.drawText(Integer.toString(r + 1), hw / 2, (y0 + y1 + t.getAscent() - t.getDescent()) / 2);
				t.restore();
			}
			top += g.height;
		}
		t.drawLine(hw - 1, 0, hw - 1, hh + height - 1);
		t.drawLine(0, hh - 1, hw + width - 1, hh - 1);
		t.setTextAlignment(0);
	}

	/** The letters of a zero-based column: A to Z, then AA on. */
	public static String columnName(int col)
	{
		StringBuilder b = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			b.insert(0, (char) ('A' + (c - 1) % 26));
		return b.toString();
	}

	/** The format of a cell, or null for a cell that has none of its own. */
	private static CellFormat formatOf(WorksheetImpl s, int r, int c)
	{
		Cell cell = s.getCell(r, c);
		return cell == null ? null : cell.getFormat();
	}

	/**
	 * The format a cell is painted with: its own, changed by the first of its conditional formats
	 * whose condition the cell meets.
	 */
	private CellFormat paintFormat(Grid g, WorksheetImpl s, int r, int c)
	{
		long key = (long) r << 20 | c;
		if (g.formats.containsKey(key))
			return g.formats.get(key);
		CellFormat f = formatOf(s, r, c);
		if (s.getFormatSetCount() > 0)
			for (FormatCondition rule : s.getConditionalFormats(r, c))
				if (rule.getType() != 0 && rule.matches(s.getCell(r, c), r, c))
				{
					CellFormat applied = new CellFormat();
					if (f != null)
						applied.set(f);
					if (applied.font == null)
						applied.font = book.getDefaultFont();
					rule.applyTo(applied);
					f = applied;
					break;
				}
		g.formats.put(key, f);
		return f;
	}

	/** The top-left cell of the merged area holding (r, c), which is painted for the whole area. */
	private static CellRange mergeOf(WorksheetImpl s, int r, int c)
	{
		return s.getMergedCell(r, c);
	}

	private void drawFills(DrawTarget t, WorksheetImpl s, Grid g)
	{
		for (int r = g.r1; r <= g.r2; r++)
			for (int c = g.c1; c <= g.c2; c++)
			{
				int fr = r, fc = c;
				CellRange m = mergeOf(s, r, c);
				if (m != null)
				{
					fr = m.getFirstRow();
					fc = m.getFirstCol();
				}
				Color fill = fillColor(paintFormat(g, s, fr, fc));
				if (fill == null)
					continue;
				int x0 = g.x(c), y0 = g.y(r);
				t.setFillColor(fill);
				t.fillRect(x0, y0, g.x(c + 1) - x0, g.y(r + 1) - y0);
			}
	}

	/** Share of the foreground colour in the fill patterns 2 to 18. */
	private static final int[] PATTERN_DENSITY = {50, 75, 25, 50, 50, 50, 50, 50, 50, 25, 25, 25, 25, 25, 25, 13, 6};

	/** The colour a format fills its cell with, or null when it leaves the cell empty. */
	Color fillColor(CellFormat f)
	{
		if (f == null || f.pattern == 0)
			return null;
		Color fg = color(f.foreground, Color.WHITE);
		if (f.pattern == 1)
			return fg;
		Color bg = color(f.background, Color.WHITE);
		int p = f.pattern - 2;
		int d = p >= 0 && p < PATTERN_DENSITY.length ? PATTERN_DENSITY[p] : 50;
		return new Color((fg.getRed() * d + bg.getRed() * (100 - d)) / 100,
				(fg.getGreen() * d + bg.getGreen() * (100 - d)) / 100,
				(fg.getBlue() * d + bg.getBlue() * (100 - d)) / 100);
	}

	/** A colour of the book: its palette entry for an indexed colour, else its RGB value. */
	Color color(ColorRef ref, Color auto)
	{
		if (ref == null)
			return auto;
		int index = ref.getIndex() & 0xFF;
		if (index == ColorRef.AUTO_FOREGROUND || index == ColorRef.AUTO_BACKGROUND || index == 0x7F)
			return auto;
		return new Color(ref.getRgb() & 0xFFFFFF);
	}

	private void drawGrid(DrawTarget t, WorksheetImpl s, Grid g)
	{
		t.setLineColor(GRID);
		t.setStroke(1f, null);
		t.beginStroke();
		for (int r = g.r1; r <= g.r2; r++)
			for (int c = g.c1; c <= g.c2; c++)
			{
				int x0 = g.x(c), x1 = g.x(c + 1), y0 = g.y(r), y1 = g.y(r + 1);
				if (x0 == x1 || y0 == y1)
					continue;
				CellRange m = mergeOf(s, r, c);
				if (m == null || m.getLastCol() == c)
					t.drawLine(x1 - 1, y0, x1 - 1, y1 - 1);
				if (m == null || m.getLastRow() == r)
					t.drawLine(x0, y1 - 1, x1 - 1, y1 - 1);
				if (c == g.c1 && x0 == 0)
					t.drawLine(0, y0, 0, y1 - 1);
				if (r == g.r1 && y0 == 0)
					t.drawLine(x0, 0, x1 - 1, 0);
			}
	}

	private void drawTexts(DrawTarget t, WorksheetImpl s, Grid g)
	{
		List<CellRange> done = new ArrayList<>();
		for (int r = g.r1; r <= g.r2; r++)
			for (int c = g.c1; c <= g.c2; c++)
			{
				CellRange m = mergeOf(s, r, c);
				int tr = r, tc = c;
				if (m != null)
				{
					if (contains(done, m))
						continue;
					done.add(m);
					tr = m.getFirstRow();
					tc = m.getFirstCol();
				}
				if (s.getType(tr, tc) == 0)
					continue;
				String text = shownText(s, tr, tc);
				if (text == null || text.isEmpty())
					continue;
				if (Math.abs(s.getType(tr, tc)) == 1 && !s.getDefaultView().isShowZeros() && s.getNumber(tr, tc) == 0)
					continue;
				ShapeStyle box = m != null
						? new ShapeStyle(g.x(m.getFirstCol()), g.y(m.getFirstRow()), g.x(m.getLastCol() + 1), g.y(m.getLastRow() + 1))
						: new ShapeStyle(g.x(c), g.y(r), g.x(c + 1), g.y(r + 1));
				if (box.width() <= 0 || box.height() <= 0)
					continue;
				drawCellText(t, s, g, tr, tc, m != null, text, box);
			}
	}

	/**
	 * A number in the General format shortened to the room, as a narrow cell shows it: fewer
	 * decimals, or the scientific form with fewer digits where that keeps more of them; null
	 * when neither fits.
	 */
	private static String fitGeneral(DrawTarget t, double v, int room, char point)
	{
		String plain = null, sci = null;
		int plainDigits = 0, sciDigits = 0;
		java.math.BigDecimal bd = new java.math.BigDecimal(v).round(new java.math.MathContext(15));
		for (int d = Math.max(0, bd.scale()); d >= 0 && plain == null; d--)
		{
			java.math.BigDecimal r = bd.setScale(d, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
			String p = r.toPlainString().replace('.', point);
			if (t.getTextWidth(p) <= room && (r.signum() != 0 || v == 0))
			{
				plain = p;
				plainDigits = r.precision();
			}
		}
		for (int d = 5; d >= 0 && sci == null; d--)
		{
			String e = String.format(java.util.Locale.ROOT, "%." + d + "E", v).replaceAll("\\.?0+E", "E").replace('.', point);
			if (t.getTextWidth(e) <= room)
			{
				sci = e;
				sciDigits = d + 1;
			}
		}
		return plain != null && plainDigits >= sciDigits ? plain : sci;
	}

	/** A cell's value as its number format shows it (reading it recalculates a formula waiting for it). */
	private static String shownText(WorksheetImpl s, int r, int c)
	{
		String value = s.getText(r, c);
		Cell cell = s.getCell(r, c);
		if (cell == null)
			return value;
		com.selnotia.util.CharBuffer out = new com.selnotia.util.CharBuffer();
		cell.formatText(out, s.getStringTable());
		return out.toString();
	}

	private static boolean contains(List<CellRange> list, CellRange m)
	{
		for (CellRange d : list)
			if (d.getFirstRow() == m.getFirstRow() && d.getFirstCol() == m.getFirstCol())
				return true;
		return false;
	}

	/** Paints the text of one cell (or merged area) inside its box. */
	private void drawCellText(DrawTarget t, WorksheetImpl s, Grid g, int r, int c, boolean merged, String text, ShapeStyle box)
	{
		CellFormat f = paintFormat(g, s, r, c);
		Font2 font = f != null && f.getFont() != null ? f.getFont() : book.getDefaultFont();
		short type = (short) Math.abs(s.getType(r, c)); // a formula gives its result type negated
		int halign = f == null ? CellFormat.ALIGN_GENERAL : f.getHorizontalAlign();
		if (halign == CellFormat.ALIGN_GENERAL)
			halign = type == 1 ? CellFormat.ALIGN_RIGHT : type == 2 ? CellFormat.ALIGN_LEFT : CellFormat.ALIGN_CENTER;
		int valign = f == null ? 2 : f.verticalAlign;
		int rotation = f == null ? 0 : f.getRotation();
		boolean wrap = f != null && (f.isWrapped() || halign == 5 || valign == 3);
		int indent = f == null ? 0 : f.getIndent() * 3 * getDigitWidth();

		t.save();
		t.setFont(awtFont(font));
		Color formatColor = f == null ? null : formatColor(f, type, type == 1 ? s.getNumber(r, c) : 0);
		t.setTextColor(formatColor != null ? formatColor : color(font != null ? font.getColor() : null, Color.BLACK));
		int inner = box.width() - 2 * PAD - indent;
		if (rotation != 0)
		{
			t.clipTo(box);
			drawRotated(t, text, box, rotation, halign, valign);
			t.restore();
			return;
		}
		List<String> lines = new ArrayList<>();
		if (wrap)
			wrapLines(t, text, Math.max(1, inner), lines);
		else
		{
			int tw = t.getTextWidth(text);
			if (f != null && f.shrinkToFit && tw > inner && inner > 0)
			{
				Font shrunk = t.getFont();
				t.setFont(shrunk.deriveFont(shrunk.getSize2D() * inner / tw));
			}
			String general = type == 1 && t.getTextWidth(text) > inner && (f == null || f.numberFormat == null || f.numberFormat.getKind() == 0)
					? fitGeneral(t, s.getNumber(r, c), inner, book.getContext().getFormatFactory().decimalSeparator.symbol) : null;
			if (type == 1 && t.getTextWidth(text) > inner)
				text = general != null ? general : "#".repeat(Math.max(1, inner / Math.max(1, t.getTextWidth("#"))));
			lines.add(text);
		}
		ShapeStyle clip = new ShapeStyle(box);
		if (!wrap && !merged && type == 2)
			widenForOverflow(t, s, g, r, c, lines.get(0), halign, clip);
		t.clipTo(clip);
		int lineH = t.getFontHeight();
		int total = lineH * lines.size();
		int y;
		if (valign == 0)
			y = box.top + PAD;
		else if (valign == 1 || valign == 3 && lines.size() == 1)
			y = box.top + (box.height() - total) / 2;
		else
			y = box.bottom - PAD - total;
		y += t.getAscent();
		for (String line : lines)
		{
			int tw = t.getTextWidth(line);
			int x;
			if (halign == CellFormat.ALIGN_RIGHT)
				x = box.right - PAD - indent - tw;
			else if (halign == CellFormat.ALIGN_CENTER || halign == 6)
				x = box.left + (box.width() - tw) / 2;
			else
				x = box.left + PAD + indent;
			if (halign == CellFormat.ALIGN_FILL && tw > 0)
				for (int fx = x; fx + tw <= box.right - PAD || fx == x; fx += tw)
					t.drawText(line, fx, y);
			else
				t.drawText(line, x, y);
			y += lineH;
		}
		t.restore();
	}

	private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "yellow", "magenta", "cyan"};

	private final Map<String, String[]> formatSections = new HashMap<>();

	/**
	 * The colour the number format gives the value, as in "0.00;[Red]-0.00": the section for
	 * positive, negative, zero or text values (or the one whose condition such as [&lt;0] the value
	 * meets) names it; null when it names none.
	 */
	Color formatColor(CellFormat f, short type, double value)
	{
		if (f.numberFormat == null)
			return null;
		com.selnotia.util.Workbook context = book.getContext();
		com.selnotia.util.CharBuffer out = new com.selnotia.util.CharBuffer();
		f.numberFormat.write(context, out, context.getFormatById(0x60000000));
		String code = out.toString();
		if (code.indexOf('[') < 0)
			return null;
		String[] sections = formatSections.computeIfAbsent(code, SheetPainter::splitSections);
		String section;
		if (type == 2)
			section = sections.length > 3 ? sections[3] : sections.length == 1 && sections[0].contains("@") ? sections[0] : null;
		else if (type != 1)
			return null;
		else
			section = pickSection(sections, value);
		if (section == null)
			return null;
		for (int i = section.indexOf('['); i >= 0; i = section.indexOf('[', i + 1))
		{
			int end = section.indexOf(']', i);
			if (end < 0)
				break;
			String name = section.substring(i + 1, end).toLowerCase();
			for (int k = 0; k < COLOR_NAMES.length; k++)
				if (name.equals(COLOR_NAMES[k]))
					return new Color(ColorRef.defaultRgb(8 + k));
			if (name.startsWith("color"))
				try
				{
					int n = Integer.parseInt(name.substring(5).trim());
					if (n >= 1 && n <= 56)
						return new Color(book.getPalette().getRgb(n + 7));
				}
				catch (NumberFormatException e)
				{
					// not a colour: a locale or currency tag
				}
		}
		return null;
	}

	/** The sections of a number format code, split at the semicolons outside quotes and brackets. */
	static String[] splitSections(String code)
	{
		List<String> parts = new ArrayList<>();
		boolean quoted = false;
		int depth = 0, start = 0;
		for (int i = 0; i < code.length(); i++)
		{
			char ch = code.charAt(i);
			if (ch == '\\')
				i++;
			else if (ch == '"')
				quoted = !quoted;
			else if (!quoted && ch == '[')
				depth++;
			else if (!quoted && ch == ']')
				depth--;
			else if (!quoted && depth == 0 && ch == ';')
			{
				parts.add(code.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(code.substring(start));
		return parts.toArray(new String[0]);
	}

	/** The section a number is shown by: by the conditions the sections give, else by its sign. */
	static String pickSection(String[] sections, double value)
	{
		boolean conditions = false;
		for (int i = 0; i < sections.length && i < 2; i++)
		{
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(<=|>=|<>|<|>|=)\\s*(-?[0-9.]+)\\]").matcher(sections[i]);
			if (m.find())
			{
				conditions = true;
				double v = Double.parseDouble(m.group(2));
				String op = m.group(1);
				boolean met = op.equals("<") ? value < v : op.equals("<=") ? value <= v : op.equals(">") ? value > v
						: op.equals(">=") ? value >= v : op.equals("=") ? value == v : value != v;
				if (met)
					return sections[i];
			}
		}
		if (conditions)
			return sections.length > 2 ? sections[2] : sections[sections.length - 1];
		if (value < 0 && sections.length > 1)
			return sections[1];
		if (value == 0 && sections.length > 2)
			return sections[2];
		return sections[0];
	}

	/** Lets text that does not fit run over the empty cells beside it, as far as the range goes. */
	private void widenForOverflow(DrawTarget t, WorksheetImpl s, Grid g, int r, int c, String text, int halign, ShapeStyle clip)
	{
		int need = t.getTextWidth(text) + 2 * PAD - clip.width();
		if (need <= 0)
			return;
		boolean right = halign == CellFormat.ALIGN_LEFT || halign == CellFormat.ALIGN_CENTER;
		boolean leftSide = halign == CellFormat.ALIGN_RIGHT || halign == CellFormat.ALIGN_CENTER;
		int share = halign == CellFormat.ALIGN_CENTER ? need / 2 + 1 : need;
		for (int cc = c + 1; right && clip.right - g.x(c + 1) < share && cc <= g.c2; cc++)
		{
			if (s.getType(r, cc) != 0 || s.getMergedCell(r, cc) != null)
				break;
			clip.right = g.x(cc + 1);
		}
		for (int cc = c - 1; leftSide && g.x(c) - clip.left < share && cc >= g.c1; cc--)
		{
			if (s.getType(r, cc) != 0 || s.getMergedCell(r, cc) != null)
				break;
			clip.left = g.x(cc);
		}
	}

	/** Breaks text into lines no wider than <code>width</code>, at spaces where it can. */
	static void wrapLines(DrawTarget t, String text, int width, List<String> out)
	{
		for (String para : text.split("\n", -1))
		{
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ", -1))
			{
				String tryLine = line.length() == 0 ? word : line + " " + word;
				if (t.getTextWidth(tryLine) <= width || line.length() == 0)
				{
					line.setLength(0);
					line.append(tryLine);
				}
				else
				{
					out.add(line.toString());
					line.setLength(0);
					line.append(word);
				}
				while (t.getTextWidth(line.toString()) > width && line.length() > 1)
				{
					int cut = line.length() - 1;
					while (cut > 1 && t.getTextWidth(line.substring(0, cut)) > width)
						cut--;
					out.add(line.substring(0, cut));
					line.delete(0, cut);
				}
			}
			out.add(line.toString());
		}
	}

	/**
	 * Paints rotated text: 1 to 90 turns it counterclockwise by that many degrees, 91 to 180
	 * clockwise by the amount over 90, and 255 stacks the letters downwards.
	 */
	private void drawRotated(DrawTarget t, String text, ShapeStyle box, int rotation, int halign, int valign)
	{
		int asc = t.getAscent(), lineH = t.getFontHeight();
		if (rotation == 255)
		{
			int total = lineH * text.length();
			int y = valign == 0 ? box.top + PAD : valign == 1 ? box.top + (box.height() - total) / 2 : box.bottom - PAD - total;
			t.setTextAlignment(1);
			int cx = halign == CellFormat.ALIGN_LEFT ? box.left + PAD + t.getTextWidth("W") / 2
					: halign == CellFormat.ALIGN_RIGHT ? box.right - PAD - t.getTextWidth("W") / 2 : (box.left + box.right) / 2;
			for (int i = 0; i < text.length(); i++)
				t.drawText(text.substring(i, i + 1), cx, y + asc + i * lineH);
			t.setTextAlignment(0);
			return;
		}
		double deg = rotation <= 90 ? rotation : -(rotation - 90);
		double a = Math.toRadians(deg);
		int tw = t.getTextWidth(text);
		double cos = Math.abs(Math.cos(a)), sin = Math.abs(Math.sin(a));
		int bw = (int) Math.ceil(tw * cos + lineH * sin), bh = (int) Math.ceil(tw * sin + lineH * cos);
		int bx = halign == CellFormat.ALIGN_LEFT ? box.left + PAD
				: halign == CellFormat.ALIGN_RIGHT ? box.right - PAD - bw : box.left + (box.width() - bw) / 2;
		int by = valign == 0 ? box.top + PAD : valign == 1 ? box.top + (box.height() - bh) / 2 : box.bottom - PAD - bh;
		com.selnotia.format.Paint p = t.getPaint();
		p.translate(bx + bw / 2, by + bh / 2);
		p.rotate(-a);
		t.setPaint(p);
		t.drawText(text, -tw / 2, asc - lineH / 2);
	}

	private void drawBorders(DrawTarget t, WorksheetImpl s, Grid g)
	{
		for (int r = g.r1; r <= g.r2; r++)
			for (int c = g.c1; c <= g.c2; c++)
			{
				CellFormat f = paintFormat(g, s, r, c);
				if (f == null || f.border == null)
					continue;
				BorderStyle b = f.border;
				int x0 = g.x(c), x1 = g.x(c + 1) - 1, y0 = g.y(r), y1 = g.y(r + 1) - 1;
				if (x1 < x0 || y1 < y0)
					continue;
				edge(t, b.topStyle, b.topColor, x0, y0, x1, y0, false);
				edge(t, b.bottomStyle, b.bottomColor, x0, y1, x1, y1, false);
				edge(t, b.leftStyle, b.leftColor, x0, y0, x0, y1, true);
				edge(t, b.rightStyle, b.rightColor, x1, y0, x1, y1, true);
				if (b.diagonalDown)
					edge(t, b.diagonalStyle, b.diagonalColor, x0, y0, x1, y1, false);
				if (b.diagonalUp)
					edge(t, b.diagonalStyle, b.diagonalColor, x0, y1, x1, y0, false);
			}
	}

	/**
	 * Paints one border line. Styles: 1 thin, 2 medium, 3 dashed, 4 dotted, 5 thick, 6 double,
	 * 7 hair, 8 medium dashed, 9 dash-dot, 10 medium dash-dot, 11 dash-dot-dot,
	 * 12 medium dash-dot-dot, 13 slanted dash-dot.
	 */
	private void edge(DrawTarget t, int style, ColorRef color, int x0, int y0, int x1, int y1, boolean vertical)
	{
		if (style <= 0)
			return;
		float width = style == 2 || style == 8 || style == 10 || style == 12 || style == 13 ? 2f : style == 5 ? 3f : 1f;
		float[] dash = null;
		switch (style)
		{
			case 3: case 8: dash = new float[]{4f, 2f}; break;
			case 4: dash = new float[]{1f, 2f}; break;
			case 7: dash = new float[]{1f, 1f}; break;
			case 9: case 10: case 13: dash = new float[]{6f, 2f, 2f, 2f}; break;
			case 11: case 12: dash = new float[]{6f, 2f, 2f, 2f, 2f, 2f}; break;
			default: break;
		}
		t.setLineColor(color(color, Color.BLACK));
		t.beginStroke();
		if (style == 6)
		{
			t.setStroke(1f, null);
			int dx = vertical ? 1 : 0, dy = vertical ? 0 : 1;
			t.drawLine(x0 - dx, y0 - dy, x1 - dx, y1 - dy);
			t.drawLine(x0 + dx, y0 + dy, x1 + dx, y1 + dy);
			return;
		}
		t.setStroke(width, dash);
		t.drawLine(x0, y0, x1, y1);
	}

	/** Paints the pictures and charts of the sheet's drawing that lie over the range, in drawing order. */
	private void drawPictures(DrawTarget t, WorksheetImpl s, Grid g)
	{
		com.selnotia.drawing.DrawingContainer drawing = s.getDrawingMain();
		for (int i = 0; i < drawing.getCount(); i++)
		{
			com.selnotia.drawing.Shape shape = drawing.getShape(i);
			boolean chart = shape instanceof com.selnotia.ss.ChartModel;
			boolean textBox = shape instanceof com.selnotia.drawing.TextBoxShape;
			boolean picture = shape instanceof com.selnotia.drawing.PictureObject && (!textBox || ((com.selnotia.drawing.PictureObject) shape).getImage() != null);
			// comments show only when their cell is pointed at; controls are drawn by their views
			boolean autoShape = !chart && !picture && !(shape instanceof com.selnotia.drawing.CommentObject)
					&& !(shape instanceof com.selnotia.drawing.ControlShape) && !shape.isGroup();
			if (!picture && !chart && !autoShape || shape.isDeleted() || shape.getAnchor() == null)
				continue;
			com.selnotia.drawing.ObjectData a = shape.getAnchor();
			int x0 = g.x(a.getFirstColumn()) + a.getFirstColumnOffset() * g.colW(a.getFirstColumn()) / 1024;
			int y0 = g.y(a.getFirstRow()) + a.getFirstRowOffset() * g.rowH(a.getFirstRow()) / 256;
			int x1 = g.x(a.getLastColumn()) + a.getLastColumnOffset() * g.colW(a.getLastColumn()) / 1024;
			int y1 = g.y(a.getLastRow()) + a.getLastRowOffset() * g.rowH(a.getLastRow()) / 256;
			if (x1 <= x0 || y1 <= y0 || x1 <= 0 || y1 <= 0 || x0 >= g.width || y0 >= g.height)
				continue;
			if (chart)
			{
				drawChart(t, (com.selnotia.ss.ChartModel) shape, x0, y0, x1 - x0, y1 - y0);
				continue;
			}
			if (autoShape)
			{
				drawShape(t, shape, new ShapeStyle(x0, y0, x1, y1));
				continue;
			}
			java.awt.Image img = picture(((com.selnotia.drawing.PictureObject) shape).getImage());
			if (img != null)
				t.drawImage(img, x0, y0, x1 - x0, y1 - y0);
		}
	}

	/** OfficeArt properties of a shape's fill and line. */
	private static final int FILL_COLOR = 0x181, FILL_FLAGS = 0x1BF, LINE_COLOR = 0x1C0, LINE_WIDTH = 0x1CB, LINE_FLAGS = 0x1FF;

	/**
	 * Paints an auto shape or text box: its outline (a rectangle, an ellipse or a line, by its
	 * shape type) filled and stroked as its properties say, white and black where they say
	 * nothing, and its text inside.
	 */
	private void drawShape(DrawTarget t, com.selnotia.drawing.Shape shape, ShapeStyle r)
	{
		int type = shape.getShapeType();
		boolean line = type == 20 || type == 32;
		boolean filled = !line && flag(shape, FILL_FLAGS, 4, true);
		boolean stroked = flag(shape, LINE_FLAGS, 3, true);
		Integer lw = shape.getProperty(LINE_WIDTH);
		t.save();
		t.setStroke(lw == null ? 1f : Math.max(1f, lw / 9525f), null);
		t.setFillColor(artColor(shape.getProperty(FILL_COLOR), Color.WHITE));
		t.setLineColor(artColor(shape.getProperty(LINE_COLOR), Color.BLACK));
		if (line)
		{
			if (stroked)
				t.drawLine(r.left, r.top, r.right - 1, r.bottom - 1);
		}
		else if (type == 3)
		{
			if (filled)
			{
				t.beginFill();
				t.drawArc(r.left, r.top, r.width() - 1, r.height() - 1, 0, 360);
			}
			if (stroked)
			{
				t.beginStroke();
				t.drawArc(r.left, r.top, r.width() - 1, r.height() - 1, 0, 360);
			}
		}
		else
		{
			if (filled)
				t.fillRect(r.left, r.top, r.width(), r.height());
			if (stroked)
			{
				t.beginStroke();
				t.drawRectangle(r.left, r.top, r.width() - 1, r.height() - 1);
			}
		}
		String text = shape.text != null && shape.text.content != null ? shape.text.content.getText() : null;
		if (text != null && !text.isEmpty() && !line)
		{
			// the default insets: a tenth of an inch left and right, a twentieth above and below
			ShapeStyle box = new ShapeStyle(r.left + 10, r.top + 5, r.right - 10, r.bottom - 5);
			t.clipTo(r);
			t.setFont(awtFont(book.getDefaultFont()));
			t.setTextColor(Color.BLACK);
			List<String> lines = new ArrayList<>();
			wrapLines(t, text, Math.max(1, box.width()), lines);
			int y = box.top + t.getAscent();
			for (String l : lines)
			{
				t.drawText(l, box.left, y);
				y += t.getFontHeight();
			}
		}
		t.restore();
	}

	/** A boolean of an OfficeArt flags property: the bit, if its use bit (16 above) is set. */
	private static boolean flag(com.selnotia.drawing.Shape shape, int id, int bit, boolean dflt)
	{
		Integer v = shape.getProperty(id);
		if (v == null || (v & 1 << bit + 16) == 0)
			return dflt;
		return (v & 1 << bit) != 0;
	}

	/** An OfficeArt colour (0x00BBGGRR; a set high byte names a scheme or system colour). */
	private static Color artColor(Integer v, Color dflt)
	{
		if (v == null || (v >>> 24) != 0)
			return dflt;
		return new Color(v & 0xFF, v >> 8 & 0xFF, v >> 16 & 0xFF);
	}

	private final Map<com.selnotia.ss.ChartModel, com.selnotia.chart.DataSource> chartSources = new java.util.WeakHashMap<>();

	/** Paints a chart sized to the rectangle, through the chart's paint engine. */
	public void drawChart(DrawTarget t, com.selnotia.ss.ChartModel chart, int x, int y, int w, int h)
	{
		com.selnotia.chart.DataSource source = chartSources.computeIfAbsent(chart,
				c -> new com.selnotia.chart.DataSource(c.getChartSource().chart, null));
		t.save();
		t.translate(x, y);
		t.clipTo(new ShapeStyle(0, 0, w + 1, h + 1));
		source.render(t, w, h);
		t.restore();
	}

	private final Map<byte[], java.awt.Image> pictures = new java.util.WeakHashMap<>();

	/** The picture of image file data (PNG, JPEG, BMP, GIF), read once; null for data it cannot read. */
	private java.awt.Image picture(byte[] data)
	{
		if (data == null)
			return null;
		if (pictures.containsKey(data))
			return pictures.get(data);
		java.awt.Image img = null;
		try
		{
			img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
		}
		catch (java.io.IOException e)
		{
			// a picture format the platform cannot read (EMF, WMF, PICT) is left out
		}
		pictures.put(data, img);
		return img;
	}

	/** The AWT font of a book font, its size in logical pixels. */
	Font awtFont(Font2 f)
	{
		String name = f != null && f.fontName != null ? f.fontName : "Arial";
		int twips = f != null && f.height > 0 ? f.height : 200;
		boolean bold = f != null && f.bold, italic = f != null && f.italic;
		boolean under = f != null && f.underline, strike = f != null && f.strikeout;
		String key = name + '/' + twips + '/' + bold + italic + under + strike;
		Font font = fonts.get(key);
		if (font == null)
		{
			Map<TextAttribute, Object> attrs = new HashMap<>();
			attrs.put(TextAttribute.FAMILY, com.selnotia.util.Environment.fontFamily(name));
			attrs.put(TextAttribute.SIZE, (float) (twips / 15.0));
			attrs.put(TextAttribute.WEIGHT, bold ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
			attrs.put(TextAttribute.POSTURE, italic ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
			if (under)
				attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			if (strike)
				attrs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			font = new Font(attrs);
			fonts.put(key, font);
		}
		return font;
	}
}
