/*
 * Paints a SheetPanel into a 300 by 200 image off screen and checks what appears. A book written
 * as xls and loaded through the panel's engine must leave more ink than an empty panel. With one
 * row and one column frozen and the rest scrolled, both hitTest and the painted selection must
 * follow each pane. painted sizes and lays out the panel before every paint, so a test can call it
 * again after scrolling.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.SheetPanel;
import com.selnotia.WorkBook;

/**
 * A book written by a new WorkBook shown in a sheet panel, painted off screen.
 */
class PanelJobsTest
{
	private static BufferedImage painted(SheetPanel panel) throws Exception
	{
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		panel.setSize(300, 200);
		panel.doLayout();
		java.awt.Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 300, 200);
		// invokeAndWait paints on the event thread and returns only when painting is done, so the
		// image is complete before the graphics are disposed.
		javax.swing.SwingUtilities.invokeAndWait(() -> panel.paint(g));
		g.dispose();
		return image;
	}

	@Test
	void sheetPanelShowsAReadBook() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Hello");
		book.setNumber(1, 1, 42);
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		book.write(xls);
		SheetPanel panel = new SheetPanel();
		panel.getEngine().getBook().loadStream(new ByteArrayInputStream(xls.toByteArray()));
		// The empty panel's image is the baseline: only the cells of the read book can raise the
		// inkedPixels result above it.
		assertTrue(OutputJobsTest.inkedPixels(painted(panel)) > OutputJobsTest.inkedPixels(painted(new SheetPanel())));
	}

	@Test
	void withFrozenPanesScrolledTheSelectionAndTheCellUnderAPointFollowEachPane() throws Exception
	{
		SheetPanel panel = new SheetPanel();
		com.selnotia.spreadsheet.SheetPainter engine = panel.getEngine();
		com.selnotia.ss.WorksheetImpl sheet = engine.getCurrentSheet();
		engine.freezePanes(0, 0, 1, 1, true);
		engine.scrollTo(5, 5, 0, 0, false);
		engine.selectReference("C1:D1", null);
		int hw = engine.getHeadingWidth(205), hh = engine.getHeadingHeight(sheet);
		int colW = engine.getColWidthPx(sheet, 0), rowH = engine.getRowHeightPx(sheet, 0);
		java.awt.Rectangle cell = new java.awt.Rectangle();
		// scrollTo takes the row first. Two pixels past the frozen column and row lands in the
		// first scrollable cell, which after scrolling to row 5, column 5 is F6. The next call
		// stays two pixels below the headings, in the frozen row, so it gives F1.
		panel.hitTest(hw + colW + 2, hh + rowH + 2, 0, 0, cell);
		assertEquals(new java.awt.Rectangle(5, 5, 1, 1), cell, "F6 right below and beside the frozen A1");
		panel.hitTest(hw + colW + 2, hh + 2, 0, 0, cell);
		assertEquals(new java.awt.Rectangle(5, 0, 1, 1), cell, "F1 in the frozen row");
		engine.scrollTo(99990, 5, 0, 0, false);
		// Row headings widen for larger row numbers, so x is measured from the heading width for
		// rows near 99990. Four pixels before the end of the second column is still in F. Measured
		// from the narrower width used above, the same offset would land in G.
		panel.hitTest(engine.getHeadingWidth(99990 + 200) + 2 * colW - 4, hh + rowH + 2, 0, 0, cell);
		assertEquals(new java.awt.Rectangle(5, 99990, 1, 1), cell, "F99991 past the row headings as wide as they are painted");
		engine.scrollTo(5, 2, 0, 0, false);
		BufferedImage image = painted(panel);
		// Scrolled to column 2, the first and second scrollable columns are C and D. With every
		// column as wide as A, the middle of each in the frozen row must not be white.
		for (int c = 1; c <= 2; c++)
			assertTrue((image.getRGB(hw + c * colW + colW / 2, hh + rowH / 2) & 0xFFFFFF) != 0xFFFFFF, "C1:D1 shown selected in the frozen row");
	}
}
