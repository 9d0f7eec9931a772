/*
 * Drives a SheetPainter built on a two-sheet book with no painter. The tests select a reference on
 * another sheet, scroll, freeze and split panes, pick a number format section, paint a frozen
 * window and a conditional fill into images, and follow SheetHost's chart manager as the shown
 * sheet changes. The paint tests read pixels back, so their positions come from the engine's own
 * heading and row sizes rather than fixed numbers.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.util.InvalidArgumentException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sheet engine as the book model drives it (Worksheet builds it on the book with no painter):
 * selecting by reference, choosing the sheet, scrolling.
 */
class SheetPainterTest
{
	private Workbook book;
	private SheetPainter engine;

	@BeforeEach
	void newBook() throws Exception
	{
		book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		book.setSheetCount(2);
		engine = new SheetPainter(book, null);
	}

	@Test
	void aReferenceToAnotherSheetSelectsThatSheetAndItsCells() throws Exception
	{
		String name = book.getSheetAt(1).getName();
		// B3:C5 on sheet 1 makes it the current sheet and B3, row 2 column 1, the active cell; the
		// range's last row is 4.
		engine.selectReference(name + "!B3:C5", null);
		assertSame(book.getSheetAt(1), engine.getCurrentSheet());
		assertEquals(2, engine.getActiveRow());
		assertEquals(1, engine.getActiveCol());
		assertEquals(4, engine.getSelectionSet().getRange(0).getLastRow());
		// An unknown sheet name is refused with InvalidArgumentException.
		assertThrows(InvalidArgumentException.class, () -> engine.selectReference("NoSuchSheet!A1", null));
	}

	@Test
	void scrollingMovesTheFirstCellShown()
	{
		// The first two values of scrollTo become the top row and left column shown.
		engine.scrollTo(20, 3, 25, 4, false);
		ShapeStyle view = engine.getViewport();
		assertEquals(20, view.top);
		assertEquals(3, view.left);
		assertEquals(20, engine.getViewState().getTopRow());
	}

	@Test
	void freezingPanesSplitsTheViewAtTheCellAndUnfreezingJoinsIt()
	{
		// With the last flag true the view is frozen at row 2, column 1; with false, as next, it
		// is split at row 3 without being frozen.
		engine.freezePanes(0, 0, 2, 1, true);
		assertEquals(true, engine.getViewState().isFrozen());
		assertEquals(2, engine.getViewState().getSplitRow());
		assertEquals(1, engine.getViewState().getSplitColumn());
		engine.freezePanes(0, 0, 3, 0, false);
		assertEquals(false, engine.getViewState().isFrozen());
		assertEquals(true, engine.getViewState().hasRowSplit());
		// unfreezePanes also removes the plain split.
		engine.unfreezePanes();
		assertEquals(false, engine.getViewState().hasRowSplit());
	}

	@Test
	void aNumberIsShownByTheSectionItsSignOrConditionPicks()
	{
		// Four sections split on semicolons: -1 picks section 1 and 0 picks section 2.
		String[] plain = SheetPainter.splitSections("0.0;[Red]-0.0;\"zero\";@");
		assertEquals(4, plain.length);
		assertEquals(plain[1], SheetPainter.pickSection(plain, -1));
		assertEquals(plain[2], SheetPainter.pickSection(plain, 0));
		// Bracketed conditions pick instead of the sign: 150 meets >=100, 5 meets <10, and 50
		// meets neither and takes the last section.
		String[] cond = SheetPainter.splitSections("[Blue][>=100]0;[Green][<10]0;0");
		assertEquals(cond[0], SheetPainter.pickSection(cond, 150));
		assertEquals(cond[1], SheetPainter.pickSection(cond, 5));
		assertEquals(cond[2], SheetPainter.pickSection(cond, 50));
	}

	@Test
	void aWindowShowsTheFrozenRowsAboveTheScrolledOnes() throws Exception
	{
		com.selnotia.ss.WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setText(0, 0, "Top");
		sheet.setText(20, 0, "Far");
		engine.freezePanes(0, 0, 1, 0, true);
		engine.getViewState().setRowHeight(0, 20);
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(200, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = bi.createGraphics();
		engine.paint(new com.selnotia.render.CanvasContext(g), 0, 0, 200, 120);
		g.dispose();
		// Positions are derived from the heading height, the pixel height of row 0 and the row
		// heading width, which counts only when row headers are shown.
		int hh = engine.getHeadingHeight(sheet), row = engine.getRowHeightPx(sheet, 0);
		int hw = engine.getViewState().isShowRowHeaders() ? engine.getHeadingWidth(220) : 0;
		// Each band is inset a couple of pixels so lines at its edges are not counted; more than
		// five dark pixels means text was drawn there.
		assertEquals(true, dark(bi, hw + 2, hh + 1, hw + 40, hh + row - 2) > 5, "row 1 stays");
		assertEquals(true, dark(bi, hw + 2, hh + row + 1, hw + 40, hh + 2 * row - 2) > 5, "row 21 follows");
		// The last pixel row of the first band carries the freeze line in 0x404040.
		assertEquals(0x404040, bi.getRGB(hw + 100, hh + row - 1) & 0xFFFFFF, "freeze line");
	}

	/**
	 * Counts pixels in [x0,x1) by [y0,y1) whose blue and green bytes are both under 100; the red
	 * byte is not tested, so white never counts.
	 */
	private static int dark(java.awt.image.BufferedImage bi, int x0, int y0, int x1, int y1)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((bi.getRGB(x, y) & 0xFF) < 100 && ((bi.getRGB(x, y) >> 8) & 0xFF) < 100)
					n++;
		return n;
	}

	@Test
	void cellsMeetingAConditionArePaintedWithItsFill() throws Exception
	{
		com.selnotia.ss.WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setNumber(0, 0, 20);
		sheet.setNumber(1, 0, 5);
		FormatCondition rule = new FormatCondition(sheet);
		rule.setType((short) 1);
		// Operator 5 with formula 10 matches values above 10: 20 in A1 does, 5 in A2 does not.
		rule.setOperator((short) 5);
		rule.setFormula1("10", 0, 0);
		rule.setFillModified(true);
		rule.setPattern((byte) 1);
		rule.setPatternModified(true);
		// 0xFF0000 is also the pixel value the painted cell is expected to read back.
		rule.setForeground(new com.selnotia.model.ColorRef(10, 0xFF0000));
		rule.setForegroundModified(true);
		ConditionalFormat cf = ConditionalFormat.create(sheet);
		cf.addRule(rule);
		sheet.addFormatSet(cf);
		cf.addArea(new RowTarget(0, 0, 1, 0));
		ShapeStyle all = new ShapeStyle();
		// computeBounds gives the pixel size of A1:A2, which sizes the image exactly.
		engine.computeBounds(0, 0, 1, 0, all);
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(all.width(), all.height(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		// Filling white first makes an unpainted cell read 0xFFFFFF.
		g.fillRect(0, 0, all.width(), all.height());
		engine.drawRange(new com.selnotia.render.CanvasContext(g), 0, 0, all.width(), all.height(), 0, 0, null, null, 0, 1, 0, 0,
				true, true, false, false, false, false, false);
		g.dispose();
		int h = engine.getRowHeightPx(sheet, 0);
		// Samples are taken at mid-height of row 0 and of row 1, three pixels in from the left
		// edge.
		assertEquals(0xFF0000, bi.getRGB(3, h / 2) & 0xFFFFFF, "20 > 10");
		assertEquals(0xFFFFFF, bi.getRGB(3, h + h / 2) & 0xFFFFFF, "5 is not");
	}

	@Test
	void theHostsChartManagerListsTheChartsOfTheSheetShown() throws Exception
	{
		// The type-4 object is added to sheet 1, so the chart manager counts it only once sheet 1
		// is shown.
		book.getSheetAt(1).addGRObject((short) 4, 3, 0, 8, 12);
		SheetHost host = new SheetHost(engine);
		assertEquals(0, host.getChartManager().getCount());
		engine.setSheet(1);
		assertEquals(1, host.getChartManager().getCount());
		// The manager reports the SheetHost it was reached from.
		assertSame(host, host.getChartManager().getHost());
	}
}
