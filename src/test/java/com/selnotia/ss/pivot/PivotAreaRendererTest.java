/*
 * Paints a sheet panel holding a small pivot table twice. The first image has the active cell
 * outside the table and the second has it on the table's first cell. Only pixels that turn dark in
 * the second image are counted, so only drawing tied to the active cell is measured. The setup
 * writes a two-column source range, makes a definition whose destination is row 2, column 4 (E3),
 * and keeps the resulting FieldSet. The tests locate cells from the engine's heading, column and
 * row sizes and check where that ink falls.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.SheetPanel;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.ss.Selection;
import com.selnotia.ss.WorksheetImpl;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A sheet panel showing a pivot table outlines the table's empty areas while its active cell is in the table. */
class PivotAreaRendererTest
{
	private final SheetPanel panel = new SheetPanel();
	private final SheetPainter engine = panel.getEngine();
	private final WorksheetImpl sheet = engine.getCurrentSheet();
	private FieldSet table;
	/**
	 * Both images are replaced by every paintAwayAndIn call, and inked reads both, so inked works
	 * only after that call.
	 */
	private BufferedImage away, in;

	@BeforeEach
	void tableAtE3() throws Exception
	{
		String[][] rows = { { "Region", "Amount" }, { "East", "10" }, { "West", "20" } };
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < 2; c++)
				sheet.setText(r, c, rows[r][c]);
		PivotCache pivots = new BookPivotCache(engine.getBook());
		PivotDefinition def = pivots.createDefinition();
		// The source covers rows 0 to 2 and columns 0 to 1, header row included.
		def.getSource().setRange(sheet, 0, 0, rows.length - 1, 1);
		def.setDestination(sheet, 2, 4);
		table = pivots.apply(def).getPivotRange();
	}

	@Test
	void theEmptyAreasOfAPivotTableShowWhileItsCellIsActive() throws Exception
	{
		paintAwayAndIn();
		// x0 is the left edge of column E, found by adding the widths of the columns before E to
		// the row heading width.
		int x0 = engine.getHeadingWidth(200) + engine.getColsWidth(sheet, 0, 3);
		assertTrue(inked(x0, away.getWidth(), 0, away.getHeight()) > 100, "the areas from column E on are outlined");
		assertEquals(0, inked(0, x0 - 1, 0, away.getHeight()), "nothing is drawn left of the table");
		// the row area runs down column E below row 3 and the column area along row 3 right of E: neither takes E3
		int x1 = engine.getHeadingWidth(200) + engine.getColsWidth(sheet, 0, 4);
		// y0 is the top of row 3, the column heading height plus rows 1 and 2, and y1 adds row 3's
		// height.
		int y0 = engine.getHeadingHeight(sheet) + engine.getRowHeightPx(sheet, 0) + engine.getRowHeightPx(sheet, 1);
		int y1 = y0 + engine.getRowHeightPx(sheet, 2);
		// A 2-pixel margin inside each edge keeps outline strokes that run along the borders of
		// neighbouring areas out of the count.
		assertEquals(0, inked(x0 + 2, x1 - 2, y0 + 2, y1 - 2), "the table's first cell");
		assertTrue(inked(x0 + 2, x1 - 2, y1 + 2, away.getHeight()) > 20, "the row area");
		assertTrue(inked(x1 + 2, away.getWidth(), y0, y1) > 20, "the column area");
	}

	@Test
	void aTableWithDataOutlinesOnlyItsPageArea() throws Exception
	{
		// Adding a summed data field and laying the table out again changes which areas stay
		// empty. Ink is then expected only down to one pixel past row 1.
		table.addDataField(1, null, PivotTable.SUM);
		table.layout(sheet);
		paintAwayAndIn();
		int y1 = engine.getHeadingHeight(sheet) + engine.getRowHeightPx(sheet, 0);
		assertTrue(inked(0, away.getWidth(), 0, y1 + 1) > 20, "the page area in row 1");
		assertEquals(0, inked(0, away.getWidth(), y1 + 2, away.getHeight()), "no row, column or data area");
	}

	@Test
	void aProtectedSheetShowsTheAreasOnlyWhenItLetsPivotTablesBeUsed() throws Exception
	{
		// With 0 as the last protection argument nothing is outlined. With 8192 the areas are
		// drawn again.
		sheet.setProtection(true, null, 0);
		paintAwayAndIn();
		assertEquals(0, inked(0, away.getWidth(), 0, away.getHeight()));
		sheet.setProtection(true, null, 8192);
		paintAwayAndIn();
		assertTrue(inked(0, away.getWidth(), 0, away.getHeight()) > 100);
	}

	private void paintAwayAndIn() throws Exception
	{
		Selection sel = engine.getSelectionSet();
		// Row 30, column 0 lies outside the table, giving the away image.
		sel.setActiveCell(30, 0);
		away = painted();
		sel.setActiveCell(table.getArea().getFirstRow(), table.getArea().getFirstCol());
		in = painted();
	}

	private BufferedImage painted() throws Exception
	{
		// Both images share size and clip so their pixels compare one to one. The paint runs on
		// the Swing event thread, and invokeAndWait holds the test until it finishes.
		BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
		panel.setSize(500, 400);
		panel.doLayout();
		java.awt.Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 500, 400);
		SwingUtilities.invokeAndWait(() -> panel.paint(g));
		g.dispose();
		return image;
	}

	/** the pixels in x0..x1, y0..y1 that are dark with the active cell in the table but not away from it */
	private int inked(int x0, int x1, int y0, int y1)
	{
		// The ranges are half open: x1 and y1 themselves are not read.
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (dark(in.getRGB(x, y)) && !dark(away.getRGB(x, y)))
					n++;
		return n;
	}

	private static boolean dark(int rgb)
	{
		// A pixel is dark when each of its red, green and blue parts is below 100.
		return (rgb >> 16 & 0xFF) < 100 && (rgb >> 8 & 0xFF) < 100 && (rgb & 0xFF) < 100;
	}
}
