/*
 * Drives a SheetPanel that is never shown. It paints the panel into a BufferedImage, maps panel
 * points to cells with hitTest, and prints one cell at a chosen offset with printRange. Expected
 * places are worked out from the engine's heading width and height and the pixel size of the first
 * column and row, so they assume default column widths and row heights on the new sheet. dark
 * counts the pixels whose three channels are all under 128.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.ss.WorksheetImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A sheet panel painted off screen shows the cells of its book.
 */
class SheetPanelTest
{
	@Test
	void aPanelPaintedOffScreenShowsTheCells() throws Exception
	{
		SheetPanel panel = new SheetPanel();
		WorksheetImpl sheet = panel.getEngine().getCurrentSheet();
		sheet.setText(0, 0, "Hello");
		sheet.setText(2, 1, "World");
		// The panel is never shown, so size and layout are set by hand before painting.
		panel.setSize(300, 200);
		panel.doLayout();
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 300, 200);
		// invokeAndWait runs paint on the event dispatch thread and returns only after it ends, so
		// the image is complete before g is disposed.
		SwingUtilities.invokeAndWait(() -> panel.paint(g));
		g.dispose();
		com.selnotia.spreadsheet.SheetPainter engine = panel.getEngine();
		// hw and hh place A1's top-left corner; cell (row r, column c) starts at hw + c * colW, hh
		// + r * rowH.
		int hw = engine.getHeadingWidth(200), hh = engine.getHeadingHeight(sheet);
		int colW = engine.getColWidthPx(sheet, 0), rowH = engine.getRowHeightPx(sheet, 0);
		// Each box is inset by one pixel, so only the cell's own area is counted.
		assertTrue(dark(image, hw + 1, hh + 1, hw + colW - 1, hh + rowH - 1) > 10, "Hello in A1");
		assertTrue(dark(image, hw + colW + 1, hh + 2 * rowH + 1, hw + 2 * colW - 1, hh + 3 * rowH - 1) > 10, "World in B3");
		assertTrue(dark(image, hw + 1, hh + rowH + 1, hw + colW - 1, hh + 2 * rowH - 1) == 0, "A2 is empty");
	}

	@Test
	void aPointOfThePanelIsFoundAsItsCellOrMergedArea() throws Exception
	{
		SheetPanel panel = new SheetPanel();
		com.selnotia.spreadsheet.SheetPainter engine = panel.getEngine();
		WorksheetImpl sheet = engine.getCurrentSheet();
		// Merges rows 4 to 5 and columns 2 to 3, which is C5:D6.
		sheet.mergeRange(4, 2, 5, 3, false);
		int hw = engine.getHeadingWidth(200), hh = engine.getHeadingHeight(sheet);
		int colW = engine.getColWidthPx(sheet, 0), rowH = engine.getRowHeightPx(sheet, 0);
		java.awt.Rectangle cell = new java.awt.Rectangle();
		// hitTest writes the column to x, the row to y and the span to width and height; a point
		// just inside B3 gives (1, 2, 1, 1).
		panel.hitTest(hw + colW + 2, hh + 2 * rowH + 2, 0, 0, cell);
		assertEquals(new java.awt.Rectangle(1, 2, 1, 1), cell, "B3");
		// A point in D6 returns the whole merged area, column 2 and row 4 spanning two each.
		panel.hitTest(hw + 3 * colW + 2, hh + 5 * rowH + 2, 0, 0, cell);
		assertEquals(new java.awt.Rectangle(2, 4, 2, 2), cell, "D6 in C5:D6");
		// x = 2 lies in the row heading strip, so x comes back -1 and y equals the 10 passed as
		// the third argument, not the row 0 under the point.
		panel.hitTest(2, hh + 2, 10, 0, cell);
		assertEquals(-1, cell.x, "the row headings");
		assertEquals(10, cell.y);
	}

	@Test
	void aRangePrintedThroughThePanelShowsItsCellsAtThePlaceGiven() throws Exception
	{
		SheetPanel panel = new SheetPanel();
		com.selnotia.spreadsheet.SheetPainter engine = panel.getEngine();
		WorksheetImpl sheet = engine.getCurrentSheet();
		sheet.setText(4, 3, "Far");
		int colW = engine.getColWidthPx(sheet, 3), rowH = engine.getRowHeightPx(sheet, 4);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 100);
		// Draws D5 alone, with its top-left at (20, 10) and its size taken from D5's own column
		// and row.
		panel.printRange(g, 20, 10, colW, rowH, 4, 3, null, null, 4, 4, 3, 3);
		g.dispose();
		assertTrue(dark(image, 20, 10, 20 + colW, 10 + rowH) > 10, "D5 at (20, 10)");
		// The band left of x 20 and everything right of the cell must stay white; the right edge
		// gets one pixel of slack.
		assertEquals(0, dark(image, 0, 0, 20, 100) + dark(image, 20 + colW + 1, 0, 200, 100), "nothing outside");
	}

	private static int dark(BufferedImage bi, int x0, int y0, int x1, int y1)
	{
		// The box is half-open: x1 and y1 are not counted.
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
			{
				Color c = new Color(bi.getRGB(x, y));
				if (c.getRed() < 128 && c.getGreen() < 128 && c.getBlue() < 128)
					n++;
			}
		return n;
	}
}
