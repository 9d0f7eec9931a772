/*
 * Turns a book into printed pages. paginate walks the sheets that the mode selects and, for each
 * worksheet, cuts every print area into row and column bands sized to the paper at the chosen or
 * fitted scale, recording one Page per pair of bands; a chart sheet gets a single page. The
 * printer job then asks this Pageable for the page count, formats and printables, and printPage
 * paints one Page's header and footer, headings, repeated titles and cells through the shared
 * SheetPainter. Because paginate and printPage both switch the painter's current sheet, print sets
 * it back to the active sheet once the job has run, whether printing succeeds or fails.
 */
package com.selnotia.ss;

import com.selnotia.render.CanvasContext;
import com.selnotia.spreadsheet.SheetPainter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints a book: each sheet is cut into pages by its print setup (paper, orientation, margins,
 * scale or fit to pages, print area, print titles, page breaks, page order, centring) and the
 * pages, with their header and footer, go to a printer job as a {@link Pageable}.
 */
public class SheetPrinter implements Pageable
{
	/** Mode 0 prints the active sheet, mode 1 every sheet that is not hidden. */
	public static final int ACTIVE_SHEET = 0, ALL_SHEETS = 1;

	/**
	 * Measures rows, columns and headings and draws cells and charts; its current sheet is
	 * switched per sheet and per page, so it is state shared by cutting and printing.
	 */
	private final SheetPainter engine;
	private final PrinterJob job;
	/**
	 * Any value other than ACTIVE_SHEET prints every sheet that is not hidden.
	 */
	private final int mode;
	/**
	 * Rebuilt from scratch by each paginate call; page i of the job is element i.
	 */
	private final List<Page> pages = new ArrayList<>();
	/**
	 * Taken once when the printer is made, so &D and &T show the same date and time on every page.
	 */
	private final Date printed = new Date();

	/** One page: a block of rows and columns of a sheet and where it lies on the paper. */
	static final class Page
	{
		/**
		 * Index of the sheet in the book, passed to the painter's setSheet before the page is
		 * painted.
		 */
		int sheet;
		PageFormat format;
		/**
		 * Inclusive row and column bounds of the band this page prints.
		 */
		int r1, r2, c1, c2;
		/**
		 * The {first, last} block of title rows or columns repeated on this page, or null when the
		 * page itself starts at or before the end of that block.
		 */
		int[] titleRows, titleCols;
		/**
		 * Zoom as a factor, 1 for 100%; chart pages keep 1.
		 */
		double scale;
		boolean gridlines, headings, blackAndWhite, draft;
		/**
		 * Top-left corner of the printed block on the paper, in points, with margins and centring
		 * included.
		 */
		double left, top;
		/**
		 * number runs through the whole job from the first page number, numberInSheet counts from
		 * 1 within the sheet, and sheetPages is the number of that sheet's pages.
		 */
		int number, numberInSheet, sheetPages;
		PrintSettings settings;
		/**
		 * Set only for a chart sheet's page; such a page prints the chart instead of cells.
		 */
		ChartModel chart;
	}

	/**
	 * @param engine the engine that paints the sheets
	 * @param job the job the pages go to; null prints through the default {@link PrinterJob}
	 * @param mode {@link #ACTIVE_SHEET} or {@link #ALL_SHEETS}
	 */
	public SheetPrinter(SheetPainter engine, PrinterJob job, int mode)
	{
		this.engine = engine;
		this.job = job;
		this.mode = mode;
	}

	/** The last row and column of a sheet in an xls file, where whole rows and columns end. */
	private static final int XLS_LAST_ROW = 65535, XLS_LAST_COL = 255;

	/** Whether a last row (column) is the sheet's last, in the grid of an xls file or of today's. */
	private static boolean toEnd(int last, int xlsLast, int max)
	{
		// Example: a last column of 255, where an xls sheet ends, or any value at or past MAX_COL
		// counts as reaching the end.
		return last == xlsLast || last >= max;
	}

	/** Cuts the pages and prints them through the job. */
	public void print(PrintRequestAttributeSet attrs) throws PrinterException
	{
		// Every call starts from a fresh page list, so a printer used for several prints picks up
		// changes to the book.
		paginate();
		if (pages.isEmpty())
			throw new PrinterException("nothing to print");
		PrinterJob pj = job != null ? job : defaultJob();
		String name = engine.getBook().getName();
		if (name != null)
			pj.setJobName(name);
		pj.setPageable(this);
		// Copies come from the first page's settings, that is, from the first printed sheet, and
		// are at least 1 even when the setting is 0 or negative.
		pj.setCopies(Math.max(1, pages.get(0).settings.copies));
		try
		{
			if (attrs != null)
				pj.print(attrs);
			else
				pj.print();
		}
		finally
		{
			// the engine paints the book's active sheet again
			engine.setSheet(-1);
		}
	}

	/**
	 * The printer job of the class that the system property <code>java.awt.printerjob</code>
	 * names, else the platform's. (The platform's own lookup no longer reads that property.)
	 */
	static PrinterJob defaultJob() throws PrinterException
	{
		String name = System.getProperty("java.awt.printerjob");
		// An unset or empty property falls back to the platform job; a set one must name a
		// PrinterJob class with a public constructor that takes no arguments.
		if (name == null || name.isEmpty())
			return PrinterJob.getPrinterJob();
		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// The context class loader is tried first; without one, the loader that loaded this
			// class is used.
			Class<?> c = Class.forName(name, true, cl != null ? cl : SheetPrinter.class.getClassLoader());
			return (PrinterJob) c.getConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			// A missing class, a missing or failing constructor, or a class that is not a
			// PrinterJob all end here, with the original error kept as the cause.
			PrinterException pe = new PrinterException("no printer job " + name);
			pe.initCause(e);
			throw pe;
		}
	}

	@Override
	public int getNumberOfPages()
	{
		return pages.size();
	}

	@Override
	public PageFormat getPageFormat(int pageIndex)
	{
		return page(pageIndex).format;
	}

	@Override
	public Printable getPrintable(int pageIndex)
	{
		// Called for its range check only, so a bad index fails here with
		// IndexOutOfBoundsException; the printable returned is printPage itself, which gets the
		// page index from the job.
		page(pageIndex);
		return this::printPage;
	}

	Page pages(int pageIndex)
	{
		return page(pageIndex);
	}

	private Page page(int pageIndex)
	{
		if (pageIndex < 0 || pageIndex >= pages.size())
			throw new IndexOutOfBoundsException("page " + pageIndex);
		return pages.get(pageIndex);
	}

	// ---- cutting into pages ----

	/** Paper sizes by their code, in points, portrait. */
	static double[] paperSize(int code)
	{
		// Widths come first, both in points at 72 per inch; a code not listed here, 0 included,
		// gets the 612 by 792 default.
		switch (code)
		{
			case 3: case 17: return new double[]{792, 1224};
			case 4: return new double[]{1224, 792};
			case 6: return new double[]{396, 612};
			case 14: return new double[]{612, 936};
			case 20: return new double[]{297, 684};
			case 27: return new double[]{312, 624};
			case 28: return new double[]{459, 649};
			case 5: return new double[]{612, 1008};
			case 7: return new double[]{522, 756};
			case 8: return new double[]{842, 1191};
			case 9: case 10: return new double[]{595, 842};
			case 11: return new double[]{420, 595};
			case 12: return new double[]{729, 1032};
			case 13: return new double[]{516, 729};
			default: return new double[]{612, 792};
		}
	}

	/** Builds the list of pages of the sheets printed. */
	void paginate()
	{
		pages.clear();
		Workbook book = engine.getBook();
		// setSheet(-1) makes the painter show the book's active sheet, whose index is then
		// searched for; if it is not found, index 0 counts as active.
		engine.setSheet(-1);
		WorksheetImpl current = engine.getCurrentSheet();
		int active = 0;
		for (int i = 0; i < book.getSheetCount(); i++)
			if (book.getSheetAt(i) == current)
				active = i;
		for (int i = 0; i < book.getSheetCount(); i++)
		{
			WorksheetImpl s = book.getSheetAt(i);
			// With ACTIVE_SHEET only the active index passes, hidden or not; otherwise every sheet
			// that is not hidden prints.
			if (mode == ACTIVE_SHEET ? i != active : s.isHidden())
				continue;
			if (s.isChartSheet())
				paginateChart(i, s);
			else
				paginate(i, s);
		}
		// Numbering runs on across all sheets from the first printed sheet's start; e.g. a start
		// of 5, with 2 pages from one sheet and 1 from the next, numbers them 5, 6 and 7.
		int start = pages.isEmpty() ? 1 : firstNumber(pages.get(0).settings);
		for (int i = 0; i < pages.size(); i++)
			pages.get(i).number = start + i;
	}

	private static int firstNumber(PrintSettings ps)
	{
		// Automatic numbering starts at 1; otherwise the sheet's own pageStart is used as it
		// stands.
		return ps.autoPageNumbers ? 1 : ps.pageStart;
	}

	/** The page format of a sheet's paper, orientation and margins. */
	private static PageFormat pageFormat(PrintSettings ps)
	{
		// a paper the code does not name comes with its size in twips
		double[] paper = ps.paperWidth > 0 && ps.paperHeight > 0
				? new double[]{ps.paperWidth / 20.0, ps.paperHeight / 20.0} : paperSize(ps.paperSize);
		// Landscape swaps the paper's sides, and margins in inches become points at 72 per inch;
		// e.g. a 612 by 792 paper in landscape gives a page 792 points wide and 612 high.
		double pw = ps.landscape ? paper[1] : paper[0], ph = ps.landscape ? paper[0] : paper[1];
		double ml = ps.leftMargin * 72, mr = ps.rightMargin * 72, mt = ps.topMargin * 72, mb = ps.bottomMargin * 72;
		PageFormat pf = new PageFormat();
		Paper p = new Paper();
		p.setSize(pw, ph);
		// Each side of the imageable area is kept at 1 point or more, so margins wider than the
		// paper still give a usable Paper.
		p.setImageableArea(ml, mt, Math.max(1, pw - ml - mr), Math.max(1, ph - mt - mb));
		pf.setPaper(p);
		// The orientation stays PORTRAIT because width and height were already swapped for
		// landscape above.
		pf.setOrientation(PageFormat.PORTRAIT);
		return pf;
	}

	/** A chart sheet prints its chart on one page, stretched over the page inside the margins. */
	private void paginateChart(int index, WorksheetImpl s)
	{
		// A chart sheet without a chart adds no page.
		if (s.getChartSheetChart() == null)
			return;
		Page page = new Page();
		page.sheet = index;
		page.settings = s.getPrintInfo();
		page.format = pageFormat(page.settings);
		page.chart = s.getChartSheetChart();
		page.scale = 1;
		// The chart fills the imageable area, so its page starts at the top-left corner inside the
		// margins; printPage reads the area again from the page format.
		page.left = page.format.getImageableX();
		page.top = page.format.getImageableY();
		page.numberInSheet = page.sheetPages = 1;
		pages.add(page);
	}

	private void paginate(int index, WorksheetImpl s)
	{
		// Switching the painter to this sheet first makes every measurement below read this
		// sheet's rows, columns and headings.
		engine.setSheet(index);
		PrintSettings ps = s.getPrintInfo();
		SheetAreas areas = new SheetAreas(s);
		s.writePrintArea(areas, false);
		// A sheet whose print area leaves the sink empty prints nothing.
		if (areas.size() == 0)
			return;
		SheetAreas titles = new SheetAreas(s);
		s.getPrintTitleRanges(titles);
		int[] titleRows = null, titleCols = null;
		// A title range spanning all columns gives the title rows, and one spanning all rows gives
		// the title columns; a later range of either kind replaces an earlier one. E.g. rows 1 to
		// 2 of an xls sheet run from column 0 to 255, so titleRows becomes {0, 1}.
		for (int i = 0; i < titles.size(); i++)
		{
			CellRange t = titles.getRange(i);
			if (t.getFirstCol() == 0 && toEnd(t.getLastCol(), XLS_LAST_COL, CellRange.MAX_COL))
				titleRows = new int[]{t.getFirstRow(), t.getLastRow()};
			else if (t.getFirstRow() == 0 && toEnd(t.getLastRow(), XLS_LAST_ROW, CellRange.MAX_ROW))
				titleCols = new int[]{t.getFirstCol(), t.getLastCol()};
		}

		PageFormat pf = pageFormat(ps);
		double pw = pf.getWidth(), ph = pf.getHeight();
		// Margins are in inches; times 72 gives points, the unit of pf's width and height.
		double ml = ps.leftMargin * 72, mr = ps.rightMargin * 72, mt = ps.topMargin * 72, mb = ps.bottomMargin * 72;

		// Either heading setting turns on headings for every page of the sheet, drawn with both
		// their row and column parts.
		boolean headings = ps.printRowHeaders || ps.printColumnHeaders;
		// Remembers where this sheet's pages start, so numberInSheet and sheetPages can be set
		// once all its areas are cut.
		int first = pages.size();
		for (int a = 0; a < areas.size(); a++)
		{
			CellRange area = areas.getRange(a);
			// Bounds past the grid's last row or column are clamped to it.
			int r1 = area.getFirstRow(), r2 = Math.min(area.getLastRow(), CellRange.MAX_ROW);
			int c1 = area.getFirstCol(), c2 = Math.min(area.getLastCol(), CellRange.MAX_COL);
			// an area of whole columns (rows) prints as far down (across) as the sheet is used
			CellRange used = new CellRange();
			s.getUsedBounds(used);
			// Example: a whole-column area with r1 0 and r2 65535, on a sheet used down to row 40,
			// prints rows 0 to 40; if the used range ends above r1, the area keeps just row r1.
			if (toEnd(r2, XLS_LAST_ROW, CellRange.MAX_ROW))
				r2 = Math.max(r1, Math.min(r2, used.getLastRow()));
			if (toEnd(c2, XLS_LAST_COL, CellRange.MAX_COL))
				c2 = Math.max(c1, Math.min(c2, used.getLastCol()));
			// The heading width is measured for the area's last row, and it is the same for every
			// page cut from the area.
			int lastHeadingRow = r2;
			// sizes in logical pixels at 100%
			int titleH = titleRows == null ? 0 : engine.getRowsHeight(s, titleRows[0], titleRows[1]);
			// Title, heading and range sizes are logical pixels at 96 per inch and 100% zoom; the
			// free paper inside the margins is converted from points to the same unit.
			int titleW = titleCols == null ? 0 : engine.getColsWidth(s, titleCols[0], titleCols[1]);
			int headW = headings ? engine.getHeadingWidth(lastHeadingRow) : 0, headH = headings ? engine.getHeadingHeight(s) : 0;
			// Example: 612-point paper with 0.7-inch margins leaves 612 - 50.4 - 50.4 = 511.2
			// points, which is 681.6 pixels across.
			double availW = (pw - ml - mr) * 96 / 72, availH = (ph - mt - mb) * 96 / 72;

			// A scale of 0 or less prints at 100%; fitting to pages below replaces it.
			double scale = ps.scale > 0 ? ps.scale / 100.0 : 1.0;
			if (ps.fitToPage)
			{
				// A fitWidth or fitHeight of 0 sets no limit in that direction, and f never rises
				// above 1, so fitting only shrinks.
				int fw = ps.fitWidth, fh = ps.fitHeight;
				double f = 1.0;
				int totalW = engine.getColsWidth(s, c1, c2), totalH = engine.getRowsHeight(s, r1, r2);
				// fw pages across hold fw * (availW / f - titles) pixels of the range
				if (fw > 0 && totalW > 0)
					f = Math.min(f, fw * availW / (totalW + fw * (titleW + headW)));
				if (fh > 0 && totalH > 0)
					f = Math.min(f, fh * availH / (totalH + fh * (titleH + headH)));
				// f is floored to a whole percent and kept at 10% or more; e.g. one page across,
				// 681.6 pixels free and a range 1200 pixels wide with no titles or headings give f
				// 0.568, so scale 0.56.
				scale = Math.max(0.1, Math.floor(f * 100) / 100);
			}
			// pages fitted to a number of sheets of paper take no manual breaks
			List<int[]> rowBands = cut(s, r1, r2, (availH / scale) - titleH - headH, ps.fitToPage ? null : ps.getRowBreaks(), true);
			// The room per band is the free paper divided by the scale, less the titles and
			// heading that share the page; e.g. 681.6 pixels at scale 0.5 leave 1363.2 pixels,
			// before titles and headings come off.
			List<int[]> colBands = cut(s, c1, c2, (availW / scale) - titleW - headW, ps.fitToPage ? null : ps.getColBreaks(), false);
			// leftToRight walks across the columns of a row band before moving down: 2 row bands
			// and 3 column bands give pages r0c0, r0c1, r0c2, r1c0, r1c1, r1c2, while the other
			// order walks down the rows of each column band first.
			boolean overThenDown = ps.leftToRight;
			int outer = overThenDown ? rowBands.size() : colBands.size();
			int inner = overThenDown ? colBands.size() : rowBands.size();
			for (int o = 0; o < outer; o++)
				for (int i = 0; i < inner; i++)
				{
					int[] rb = rowBands.get(overThenDown ? o : i), cb = colBands.get(overThenDown ? i : o);
					Page page = new Page();
					page.sheet = index;
					page.settings = ps;
					page.format = pf;
					page.r1 = rb[0];
					page.r2 = rb[1];
					page.c1 = cb[0];
					page.c2 = cb[1];
					// titles repeat on the pages that start past them
					page.titleRows = titleRows != null && rb[0] > titleRows[1] ? titleRows : null;
					page.titleCols = titleCols != null && cb[0] > titleCols[1] ? titleCols : null;
					page.scale = scale;
					page.gridlines = ps.printGridlines;
					page.headings = headings;
					page.blackAndWhite = ps.blackAndWhite;
					page.draft = ps.draftQuality;
					int tw = page.titleCols == null ? 0 : titleW, th = page.titleRows == null ? 0 : titleH;
					// The block's size in points is titles, heading and band in pixels, times the
					// scale, times 72/96; e.g. 600 pixels at scale 1 make 450 points.
					double blockW = (tw + headW + engine.getColsWidth(s, page.c1, page.c2)) * scale * 72 / 96;
					double blockH = (th + headH + engine.getRowsHeight(s, page.r1, page.r2)) * scale * 72 / 96;
					// Centring adds half the space left inside the margins, never less than 0, so
					// a block wider than the free space starts at the margin.
					page.left = ml + (ps.centerHorizontally ? Math.max(0, (pw - ml - mr - blockW) / 2) : 0);
					page.top = mt + (ps.centerVertically ? Math.max(0, (ph - mt - mb - blockH) / 2) : 0);
					pages.add(page);
				}
		}
		// Every page of this sheet gets its place in the sheet and the sheet's page total, counted
		// over all of its print areas together.
		for (int i = first; i < pages.size(); i++)
		{
			pages.get(i).numberInSheet = i - first + 1;
			pages.get(i).sheetPages = pages.size() - first;
		}
	}

	/**
	 * Cuts rows (or columns) from..to into bands no longer than <code>room</code>, starting a new
	 * band at each manual break. A row longer than the room gets a band of its own.
	 */
	private List<int[]> cut(WorksheetImpl s, int from, int to, double room, PageBreaks breaks, boolean rows)
	{
		List<int[]> bands = new ArrayList<>();
		int start = from;
		double used = 0;
		// A band is closed before row i when a manual break falls on i or when i would overflow
		// the room; either needs the band to hold a row already, so a row larger than the room
		// gets a band of its own. E.g. room 100 and three rows of 40 give {0, 1} and {2, 2}.
		for (int i = from; i <= to; i++)
		{
			int size = rows ? engine.getRowHeightPx(s, i) : engine.getColWidthPx(s, i);
			boolean manual = i > start && breaks != null && breaks.get(i);
			if (i > start && (manual || used + size > room))
			{
				bands.add(new int[]{start, i - 1});
				start = i;
				used = 0;
			}
			used += size;
		}
		// The last open band is always added, so the list is never empty.
		bands.add(new int[]{start, to});
		return bands;
	}

	// ---- printing a page ----

	int printPage(Graphics g, PageFormat pf, int pageIndex)
	{
		// An index outside the list answers NO_SUCH_PAGE rather than throwing.
		if (pageIndex < 0 || pageIndex >= pages.size())
			return Printable.NO_SUCH_PAGE;
		Page page = pages.get(pageIndex);
		// Selects the page's sheet on the shared painter before anything is measured or drawn.
		engine.setSheet(page.sheet);
		WorksheetImpl s = engine.getCurrentSheet();
		// The canvas works at 72 dots per inch, the point-based user space of a print job's
		// Graphics.
		CanvasContext t = new CanvasContext(g);
		t.setDpi(72, 72);
		// The header and footer are drawn first, on chart pages as well as on cell pages.
		drawHeaderFooter(t, s, page, pf);
		if (page.chart != null)
		{
			// The imageable area, in points, is converted to logical pixels at 96 per inch; e.g. a
			// width of 511.2 points becomes 682.
			double toLogical = 96.0 / 72;
			engine.drawChart(t, page.chart, (int) Math.round(pf.getImageableX() * toLogical), (int) Math.round(pf.getImageableY() * toLogical),
					(int) Math.round(pf.getImageableWidth() * toLogical), (int) Math.round(pf.getImageableHeight() * toLogical));
			t.reset();
			return Printable.PAGE_EXISTS;
		}

		// Zoom is set as a whole percent: scale 0.56 gives 56.
		t.setZoom((int) Math.round(page.scale * 100));
		// z is the number of points per logical pixel at this scale; positions and page sizes in
		// points are divided by it to give the painter's logical coordinates. E.g. left 50.4
		// points at scale 1: z is 0.75, so x is 67.
		double z = page.scale * 72 / 96;
		int x = (int) Math.round(page.left / z), y = (int) Math.round(page.top / z);
		int pageW = (int) Math.ceil(pf.getWidth() / z), pageH = (int) Math.ceil(pf.getHeight() / z);
		// Headings sit at the block's corner, and the cells then start past the heading column and
		// row.
		if (page.headings)
		{
			int hw = engine.getHeadingWidth(page.r2), hh = engine.getHeadingHeight(s);
			engine.drawHeadings(t, x, y, hw, hh, blocks(page.titleCols, page.c1, page.c2), blocks(page.titleRows, page.r1, page.r2));
			x += hw;
			y += hh;
		}
		int tw = page.titleCols == null ? 0 : engine.getColsWidth(s, page.titleCols[0], page.titleCols[1]);
		int th = page.titleRows == null ? 0 : engine.getRowsHeight(s, page.titleRows[0], page.titleRows[1]);
		// The four draws fill the page's grid: the corner where title rows meet title columns,
		// title rows over the page's columns, title columns beside its rows, then the page's own
		// cells, each region starting after the ones to its left and above it.
		if (page.titleRows != null && page.titleCols != null)
			engine.drawRange(t, x, y, tw, th, 0, 0, null, null, page.titleRows[0], page.titleRows[1],
					page.titleCols[0], page.titleCols[1], true, true, page.gridlines, false, page.blackAndWhite, page.draft, false);
		if (page.titleRows != null)
			engine.drawRange(t, x + tw, y, pageW - x - tw, th, 0, 0, null, null, page.titleRows[0], page.titleRows[1],
					page.c1, page.c2, true, true, page.gridlines, false, page.blackAndWhite, page.draft, false);
		if (page.titleCols != null)
			engine.drawRange(t, x, y + th, tw, pageH - y - th, 0, 0, null, null, page.r1, page.r2,
					page.titleCols[0], page.titleCols[1], true, true, page.gridlines, false, page.blackAndWhite, page.draft, false);
		engine.drawRange(t, x + tw, y + th, pageW - x - tw, pageH - y - th, 0, 0, null, null, page.r1, page.r2, page.c1, page.c2,
				true, true, page.gridlines, false, page.blackAndWhite, page.draft, false);
		t.reset();
		return Printable.PAGE_EXISTS;
	}

	/** The title block (if any) followed by the page's own rows or columns. */
	private static int[][] blocks(int[] titles, int first, int last)
	{
		// Example: title rows {0, 1} on a page of rows 50 to 99 give {{0, 1}, {50, 99}}, so the
		// headings label the titles first.
		return titles == null ? new int[][]{{first, last}} : new int[][]{titles, {first, last}};
	}

	/**
	 * The first page of each sheet takes the first-page texts when differentFirst is set;
	 * otherwise pages with even numbers over the whole job take the even texts when
	 * differentOddEven is set, and all others take the ordinary ones.
	 */
	private void drawHeaderFooter(CanvasContext t, WorksheetImpl s, Page page, PageFormat pf)
	{
		PrintSettings ps = page.settings;
		PrintSettings.HeaderFooter hf = ps.getHeaderFooter();
		String header = ps.header, footer = ps.footer;
		if (hf.differentFirst && page.numberInSheet == 1)
		{
			header = hf.firstHeader;
			footer = hf.firstFooter;
		}
		else if (hf.differentOddEven && page.number % 2 == 0)
		{
			header = hf.evenHeader;
			footer = hf.evenFooter;
		}
		double toLogical = 96.0 / 72;
		// Bounds are logical pixels at 96 per inch: the left one from the left margin in inches,
		// the right one from the paper width less the right margin in points, times 96/72; e.g.
		// 612-point paper with 0.7-inch margins gives 67 and 749.
		int left = (int) Math.round(ps.leftMargin * 96), right = (int) Math.round((pf.getWidth() - ps.rightMargin * 72) * toLogical);
		// A missing or empty text draws nothing; the header hangs below the header margin, and the
		// footer stands above the footer margin measured up from the paper's bottom.
		if (header != null && !header.isEmpty())
			drawSections(t, s, page, header, left, right, (int) Math.round(ps.headerMargin * 96), true);
		if (footer != null && !footer.isEmpty())
			drawSections(t, s, page, footer, left, right, (int) Math.round((pf.getHeight() - ps.footerMargin * 72) * toLogical), false);
	}

	/** Paints the left, centre and right sections of a header (below y) or footer (above y). */
	private void drawSections(CanvasContext t, WorksheetImpl s, Page page, String code, int left, int right, int y, boolean below)
	{
		List<List<Run>> sections = parse(code, s, page);
		for (int i = 0; i < 3; i++)
		{
			List<Run> runs = sections.get(i);
			if (runs.isEmpty())
				continue;
			// Widths add up over all runs, while ascent and descent are the largest of any run, so
			// mixed font sizes share one baseline.
			int w = 0, asc = 0, desc = 0;
			for (Run r : runs)
			{
				t.setFont(r.font);
				w += t.getTextWidth(r.text);
				asc = Math.max(asc, t.getAscent());
				desc = Math.max(desc, t.getDescent());
			}
			// The left section starts at left, the right one ends at right, and the centre one is
			// centred between them; e.g. left 67, right 749 and a width of 100 put the centre at
			// 358.
			int x = i == 0 ? left : i == 1 ? (left + right - w) / 2 : right - w;
			// Header text hangs its tallest ascent below y; footer text rests its deepest descent
			// on y.
			int base = below ? y + asc : y - desc;
			t.setTextAlignment(0);
			for (Run r : runs)
			{
				t.setTextColor(r.color);
				t.setFont(r.font);
				t.drawText(r.text, x, base);
				x += t.getTextWidth(r.text);
			}
		}
	}

	/** A piece of header or footer text in one font. */
	static final class Run
	{
		final String text;
		final Font font;
		final Color color;

		Run(String text, Font font, Color color)
		{
			this.text = text;
			this.font = font;
			this.color = color;
		}
	}

	/**
	 * Reads header or footer codes into the runs of the left, centre and right sections: &amp;L,
	 * &amp;C, &amp;R start a section; &amp;P page number, &amp;N number of pages, &amp;D date,
	 * &amp;T time, &amp;F file name, &amp;A sheet name, &amp;Z path; &amp;B, &amp;I, &amp;U,
	 * &amp;S toggle bold, italic, underline, strikeout; &amp;"font,style" and &amp;nn set the
	 * font; &amp;&amp; is an ampersand.
	 */
	List<List<Run>> parse(String code, WorksheetImpl s, Page page)
	{
		// Sections are 0 left, 1 centre and 2 right; text before any &L, &C or &R goes to the
		// centre.
		List<List<Run>> sections = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			sections.add(new ArrayList<>());
		int section = 1;
		// Text starts in this default family at 10 points, black and with no styles; the font is
		// rebuilt after each formatting code.
		String family = "Arial";
		float size = 10;
		boolean bold = false, italic = false, under = false, strike = false;
		int shift = 0;
		Color color = Color.BLACK;
		StringBuilder text = new StringBuilder();
		Font font = makeFont(family, size, bold, italic, under, strike);
		for (int i = 0; i < code.length(); i++)
		{
			char ch = code.charAt(i);
			// A lone & at the very end of the code is kept as text.
			if (ch != '&' || i + 1 >= code.length())
			{
				text.append(ch);
				continue;
			}
			// The letter after & is read case-insensitively; codes that insert text join the
			// current run, and all others end it first.
			char k = code.charAt(++i);
			String insert = null;
			switch (Character.toUpperCase(k))
			{
				case '&': insert = "&"; break;
				case 'P': insert = Integer.toString(page.number); break;
				// The total is the last page's number: e.g. 3 pages numbered from 5 give 7.
				case 'N': insert = Integer.toString(pages.size() + pages.get(0).number - 1); break;
				case 'D': insert = new SimpleDateFormat("yyyy-MM-dd").format(printed); break;
				case 'T': insert = new SimpleDateFormat("HH:mm").format(printed); break;
				case 'A': insert = s.getName(); break;
				case 'F': insert = fileName(false); break;
				case 'Z': insert = fileName(true); break;
				default: break;
			}
			if (insert != null)
			{
				text.append(insert);
				continue;
			}
			// Flushing before each change keeps every run in the font, colour and section it was
			// typed in.
			flush(sections.get(section), text, font, color);
			switch (Character.toUpperCase(k))
			{
				case 'L': section = 0; break;
				case 'C': section = 1; break;
				case 'R': section = 2; break;
				case 'B': bold = !bold; break;
				case 'I': italic = !italic; break;
				case 'U': under = !under; break;
				case 'S': strike = !strike; break;
				// &E toggles the same underline as &U.
				case 'E': under = !under; break;
				// &X and &Y toggle superscript and subscript; choosing one while the other is on
				// switches to it.
				case 'X': shift = shift == 1 ? 0 : 1; break;
				case 'Y': shift = shift == -1 ? 0 : -1; break;
				// &G, and any code that is neither listed nor a digit, ends the run but changes
				// nothing.
				case 'G': break;
				case 'K':
					// &Krrggbb gives the colour of the text after it
					if (i + 6 < code.length() && code.substring(i + 1, i + 7).matches("[0-9A-Fa-f]{6}"))
					{
						// The six hex digits are read as 0xRRGGBB and skipped; without them the
						// code is dropped and the text after it stays as it is.
						color = new Color(Integer.parseInt(code.substring(i + 1, i + 7), 16));
						i += 6;
					}
					break;
				case '"':
				{
					// The spec runs to the next quote, or to the end when none follows; a family
					// of "-" or nothing keeps the current one.
					int end = code.indexOf('"', i + 1);
					if (end < 0)
						end = code.length();
					String[] spec = code.substring(i + 1, end).split(",", 2);
					if (!spec[0].isEmpty() && !spec[0].equals("-"))
						family = spec[0];
					// A style part sets bold and italic outright rather than toggling them; e.g.
					// &"Serif,Bold Italic" turns both on, and a style without those words turns
					// both off.
					if (spec.length > 1)
					{
						String st = spec[1].toLowerCase();
						bold = st.contains("bold");
						italic = st.contains("italic") || st.contains("oblique");
					}
					// i lands on the closing quote, which the loop's i++ then steps past.
					i = end;
					break;
				}
				default:
					// Example: &14Total sets the size to 14 points, and i stops on the last digit
					// so that the next pass reads the T.
					if (Character.isDigit(k))
					{
						int end = i;
						while (end < code.length() && Character.isDigit(code.charAt(end)))
							end++;
						size = Integer.parseInt(code.substring(i, end));
						i = end - 1;
					}
					break;
			}
			// Rebuilt even after codes that changed nothing, so the next run always carries the
			// current state.
			font = makeFont(family, size, bold, italic, under, strike);
			// Superscript or subscript is added on top of the rebuilt font.
			if (shift != 0)
				font = font.deriveFont(java.util.Map.of(java.awt.font.TextAttribute.SUPERSCRIPT,
						shift > 0 ? java.awt.font.TextAttribute.SUPERSCRIPT_SUPER : java.awt.font.TextAttribute.SUPERSCRIPT_SUB));
		}
		// The text after the last code is flushed into whichever section is open at the end.
		flush(sections.get(section), text, font, color);
		return sections;
	}

	private static void flush(List<Run> runs, StringBuilder text, Font font, Color color)
	{
		// Empty text adds no run; the buffer is emptied either way.
		if (text.length() > 0)
			runs.add(new Run(text.toString(), font, color));
		text.setLength(0);
	}

	/**
	 * The book's path is preferred over its file name; path true gives the parent directory with a
	 * trailing separator, false gives the last name part, and with neither set, or with no parent
	 * directory, the result is empty.
	 */
	private String fileName(boolean path)
	{
		// the file the book was read from, else the book's name
		String f = engine.getBook().getPath() != null ? engine.getBook().getPath() : engine.getBook().getFileName();
		if (f == null)
			return "";
		java.io.File file = new java.io.File(f);
		return path ? (file.getParent() == null ? "" : file.getParent() + java.io.File.separator) : file.getName();
	}

	private static Font makeFont(String family, float points, boolean bold, boolean italic, boolean under, boolean strike)
	{
		java.util.Map<java.awt.font.TextAttribute, Object> a = new java.util.HashMap<>();
		a.put(java.awt.font.TextAttribute.FAMILY, com.selnotia.util.Environment.fontFamily(family));
		// Sizes are given in logical pixels at 96 per inch: 10 points become about 13.33.
		a.put(java.awt.font.TextAttribute.SIZE, points * 96f / 72f);
		a.put(java.awt.font.TextAttribute.WEIGHT, bold ? java.awt.font.TextAttribute.WEIGHT_BOLD : java.awt.font.TextAttribute.WEIGHT_REGULAR);
		// Italic is asked for as an oblique posture.
		a.put(java.awt.font.TextAttribute.POSTURE, italic ? java.awt.font.TextAttribute.POSTURE_OBLIQUE : java.awt.font.TextAttribute.POSTURE_REGULAR);
		if (under)
			a.put(java.awt.font.TextAttribute.UNDERLINE, java.awt.font.TextAttribute.UNDERLINE_ON);
		if (strike)
			a.put(java.awt.font.TextAttribute.STRIKETHROUGH, java.awt.font.TextAttribute.STRIKETHROUGH_ON);
		return new Font(a);
	}
}
