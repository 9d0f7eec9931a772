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
		engine.selectReference(name + "!B3:C5", null);
		assertSame(book.getSheetAt(1), engine.getCurrentSheet());
		assertEquals(2, engine.getActiveRow());
		assertEquals(1, engine.getActiveCol());
		assertEquals(4, engine.getSelectionSet().getRange(0).getLastRow());
		assertThrows(InvalidArgumentException.class, () -> engine.selectReference("NoSuchSheet!A1", null));
	}

	@Test
	void scrollingMovesTheFirstCellShown()
	{
		engine.scrollTo(20, 3, 25, 4, false);
		ShapeStyle view = engine.getViewport();
		assertEquals(20, view.top);
		assertEquals(3, view.left);
		assertEquals(20, engine.getViewState().getTopRow());
	}

	@Test
	void freezingPanesSplitsTheViewAtTheCellAndUnfreezingJoinsIt()
	{
		engine.freezePanes(0, 0, 2, 1, true);
		assertEquals(true, engine.getViewState().isFrozen());
		assertEquals(2, engine.getViewState().getSplitRow());
		assertEquals(1, engine.getViewState().getSplitColumn());
		engine.freezePanes(0, 0, 3, 0, false);
		assertEquals(false, engine.getViewState().isFrozen());
		assertEquals(true, engine.getViewState().hasRowSplit());
		engine.unfreezePanes();
		assertEquals(false, engine.getViewState().hasRowSplit());
	}

	@Test
	void aNumberIsShownByTheSectionItsSignOrConditionPicks()
	{
		String[] plain = SheetPainter.splitSections("0.0;[Red]-0.0;\"zero\";@");
		assertEquals(4, plain.length);
		assertEquals(plain[1], SheetPainter.pickSection(plain, -1));
		assertEquals(plain[2], SheetPainter.pickSection(plain, 0));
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
		int hh = engine.getHeadingHeight(sheet), row = engine.getRowHeightPx(sheet, 0);
		int hw = engine.getViewState().isShowRowHeaders() ? engine.getHeadingWidth(220) : 0;
		assertEquals(true, dark(bi, hw + 2, hh + 1, hw + 40, hh + row - 2) > 5, "row 1 stays");
		assertEquals(true, dark(bi, hw + 2, hh + row + 1, hw + 40, hh + 2 * row - 2) > 5, "row 21 follows");
		assertEquals(0x404040, bi.getRGB(hw + 100, hh + row - 1) & 0xFFFFFF, "freeze line");
	}

	private static int dark(java.awt.image.BufferedImage bi, int x0, int y0, int x1, int y1)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((bi.getRGB(x, y) & 0xFF) < 100 && ((bi.getRGB(x, y) >> 8) & 0xFF) < 100)
					n++;
		return n;
	}
}
