/*
 * Paints ranges of a fresh sheet with SheetRenderer and checks pixels. paint asks getRangeBounds
 * for the pixel size of a range from A1, fills a white image of exactly that size and paints into
 * it. cell asks computeBounds for a cell's pixel box, so assertions look at the right spot
 * whatever the default sizes are. dark finds text and black lines, rgb exact colours, and count
 * red text. The tests cover formats, hidden rows and columns, wrapping, text overflow, and
 * pictures, charts and shapes drawn over cells.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.format.Color2;
import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A range of a sheet painted into an image, as WorkBook.sheetRangeToImage paints it, shows its
 * text, numbers, fills, borders and merged cells where they belong.
 */
class SheetRendererTest
{
	private Workbook book;
	private WorksheetImpl sheet;
	private SheetRenderer renderer;

	@BeforeEach
	void newBook()
	{
		book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		sheet = book.getSheetAt(0);
		renderer = new SheetRenderer(book, book.getFormulaContext());
	}

	private CellFormatImpl range(int r1, int c1, int r2, int c2) throws Exception
	{
		// Sheet 0 at both corners; settings reach the cells only after apply().
		return book.createRangeFormat(0, r1, c1, 0, r2, c2);
	}

	private BufferedImage paint(int rows, int cols)
	{
		Rectangle rect = new Rectangle();
		// The last row and column are inclusive, hence rows - 1 and cols - 1.
		renderer.getRangeBounds(0, 0, rows - 1, cols - 1, rect);
		BufferedImage bi = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		// A white background first, so any pixel the renderer leaves alone reads 0xFFFFFF.
		g.setColor(Color.white);
		g.fillRect(0, 0, rect.width, rect.height);
		// rows and cols go in as one-element arrays because paint writes back into them how many
		// rows and columns fitted.
		renderer.paint(g, 0, 0, rect.width, rect.height, 0, 0, new int[]{rows}, new int[]{cols}, 0, 0, 0, 0);
		g.dispose();
		return bi;
	}

	private ShapeStyle cell(int r, int c)
	{
		ShapeStyle b = new ShapeStyle();
		// The same cell at both corners gives that cell's pixel box in the painted image.
		renderer.computeBounds(r, c, r, c, b);
		return b;
	}

	/** Dark pixels (text, black lines) inside the rectangle, its edges left out. */
	private static int dark(BufferedImage bi, int x0, int y0, int x1, int y1)
	{
		// A pixel is dark when red, green and blue are all under 128, so the grey 0xC0C0C0 grid
		// lines never count.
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

	private static int rgb(BufferedImage bi, int x, int y)
	{
		// Drops the alpha byte that getRGB returns, so results compare with plain 0xRRGGBB values.
		return bi.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	void textNumbersFillBorderAndMergedCellArePaintedInPlace() throws Exception
	{
		sheet.setText(0, 0, "Hello");
		sheet.setNumber(1, 1, 7);
		CellFormatImpl num = range(1, 1, 1, 1);
		// With the format "0.00", the 7 in B2 is shown with two decimals.
		num.getNumberFormat().setFormatString("0.00");
		num.apply();
		CellFormatImpl fill = range(0, 2, 0, 2);
		fill.setPattern((short) 1);
		// 0x0000FF goes in, but the image is expected to show 0xFF0000, so Color2 holds red in the
		// low byte.
		fill.setPatternForeground(new Color2(0x0000FF, 0x0000FF));
		fill.apply();
		CellFormatImpl border = range(2, 3, 2, 3);
		// Top border style 5 is expected to paint D3's top edge black.
		border.setTopBorder((short) 5);
		border.apply();
		CellFormatImpl merge = range(2, 0, 3, 1);
		merge.setMergeCells(true);
		// With alignment 2 on the merged area, the assertions expect the text of A3 centred across
		// A3:B4.
		merge.setHorizontalAlignment((short) 2);
		merge.apply();
		sheet.setText(2, 0, "M");

		BufferedImage bi = paint(4, 4);
		// The image is exactly as wide as columns 0 to 3, so getRangeBounds adds no margin.
		assertEquals(renderer.getColsWidth(sheet, 0, 3), bi.getWidth());

		ShapeStyle a1 = cell(0, 0);
		assertTrue(dark(bi, a1.left + 1, a1.top + 1, a1.right - 1, a1.bottom - 1) > 10, "text of A1");

		ShapeStyle b2 = cell(1, 1);
		int mid = (b2.left + b2.right) / 2;
		// Ink in the right half and none in the first quarter means the number is right aligned.
		assertTrue(dark(bi, mid, b2.top + 1, b2.right - 1, b2.bottom - 1) > 10, "number right aligned");
		assertEquals(0, dark(bi, b2.left + 1, b2.top + 1, b2.left + b2.width() / 4, b2.bottom - 1));

		ShapeStyle c1 = cell(0, 2);
		assertEquals(0xFF0000, rgb(bi, (c1.left + c1.right) / 2, (c1.top + c1.bottom) / 2));

		ShapeStyle d3 = cell(2, 3);
		assertEquals(0x000000, rgb(bi, (d3.left + d3.right) / 2, d3.top));
		// The bottom row of D3 is the grey grid line, not the black top border.
		assertEquals(0xC0C0C0, rgb(bi, (d3.left + d3.right) / 2, d3.bottom - 1), "grid line below");

		ShapeStyle a3 = cell(2, 0), b4 = cell(3, 1);
		// Inside the merged area A3's right and bottom edges stay white, while A1's right edge
		// shows the grid line for comparison.
		assertEquals(0xFFFFFF, rgb(bi, a3.right - 1, a3.top + 2), "no grid line inside the merged area");
		assertEquals(0xFFFFFF, rgb(bi, a3.left + 2, a3.bottom - 1));
		assertEquals(0xC0C0C0, rgb(bi, a1.right - 1, a1.top + 2));
		int cx = (a3.left + b4.right) / 2, cy = (a3.top + b4.bottom) / 2;
		assertTrue(dark(bi, cx - 10, cy - 10, cx + 10, cy + 10) > 5, "merged text centred");
		// No ink in the first 20 pixels of the merged area, so the text does not start at the
		// left.
		assertEquals(0, dark(bi, a3.left + 1, a3.top + 1, a3.left + 20, b4.bottom - 2));
	}

	@Test
	void hiddenColumnsAndRowsTakeNoSpace() throws Exception
	{
		sheet.setText(0, 1, "gone");
		// With column 1 and row 1 hidden, A1:C3 spans two default columns and two default rows.
		sheet.setColHidden(1, 1, true);
		sheet.setRowHidden(1, 1, true);
		ShapeStyle all = new ShapeStyle();
		renderer.computeBounds(0, 0, 2, 2, all);
		assertEquals(renderer.getColWidthPx(sheet, 0) * 2, all.width());
		assertEquals(renderer.getRowHeightPx(sheet, 0) * 2, all.height());
		BufferedImage bi = paint(3, 3);
		// B1's text sits in a hidden column, so nothing dark is painted.
		assertEquals(0, dark(bi, 0, 0, bi.getWidth(), bi.getHeight()));
	}

	@Test
	void textWrapsOntoLinesInsideItsCell() throws Exception
	{
		sheet.setText(0, 0, "one two three four five six");
		CellFormatImpl wrap = range(0, 0, 0, 0);
		wrap.setWordWrap(true);
		wrap.apply();
		// Row 0 is given height 1500, tall enough for several wrapped lines.
		sheet.setRowHeight(0, 0, 1500, false, true);
		BufferedImage bi = paint(1, 2);
		ShapeStyle a1 = cell(0, 0), b1 = cell(0, 1);
		// B1 stays free of ink, so wrapped text does not run over into the next cell.
		assertEquals(0, dark(bi, b1.left + 1, b1.top, b1.right - 1, b1.bottom - 1), "wrapped text stays in A1");
		int lines = 0;
		boolean inLine = false;
		// Scans A1 one pixel row at a time; each change from a row without ink to a row with ink
		// starts a new line of text.
		for (int y = a1.top; y < a1.bottom - 1; y++)
		{
			boolean d = dark(bi, a1.left + 1, y, a1.right - 1, y + 1) > 0;
			if (d && !inLine)
				lines++;
			inLine = d;
		}
		assertTrue(lines >= 3, "lines: " + lines);
	}

	@Test
	void picturesOfTheSheetArePaintedOverTheirCells() throws Exception
	{
		BufferedImage blue = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D bg = blue.createGraphics();
		bg.setColor(Color.BLUE);
		bg.fillRect(0, 0, 4, 4);
		bg.dispose();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(blue, "png", png);
		// The picture is anchored so that it covers B2 but not D4, as the assertions check.
		com.selnotia.drawing.PictureObject pic = new com.selnotia.drawing.PictureObject(new com.selnotia.ss.EmbeddedObject(1, 1, 2, 2));
		pic.setImage(png.toByteArray());
		sheet.getDrawingMain().addShape(pic);

		BufferedImage bi = paint(4, 4);
		ShapeStyle b2 = cell(1, 1), d4 = cell(3, 3);
		assertEquals(0x0000FF, rgb(bi, (b2.left + b2.right) / 2, (b2.top + b2.bottom) / 2));
		assertEquals(0xFFFFFF, rgb(bi, (d4.left + d4.right) / 2, (d4.top + d4.bottom) / 2));
	}

	@Test
	void negativeNumbersTakeTheColourTheirFormatNames() throws Exception
	{
		sheet.setNumber(0, 0, -5);
		sheet.setNumber(1, 0, 5);
		CellFormatImpl f = range(0, 0, 1, 0);
		// The second section, [Red]-0, applies to negatives: -5 in A1 is expected red, and 5 in A2
		// dark.
		f.getNumberFormat().setFormatString("0;[Red]-0");
		f.apply();
		BufferedImage bi = paint(2, 1);
		assertTrue(count(bi, cell(0, 0), 0xFF0000) > 5, "red -5");
		assertEquals(0, count(bi, cell(1, 0), 0xFF0000));
		assertTrue(dark(bi, cell(1, 0).left, cell(1, 0).top, cell(1, 0).right - 1, cell(1, 0).bottom - 1) > 3);
	}

	private static int count(BufferedImage bi, ShapeStyle r, int rgb)
	{
		int n = 0;
		for (int y = r.top; y < r.bottom - 1; y++)
			for (int x = r.left; x < r.right - 1; x++)
			{
				Color c = new Color(bi.getRGB(x, y));
				if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80 && rgb == 0xFF0000)
					n++;
			}
		return n;
	}

	@Test
	void longTextRunsOverEmptyCellsButNotOverFilledOnes() throws Exception
	{
		sheet.setText(0, 0, "a rather long line of text");
		sheet.setText(1, 0, "a rather long line of text");
		// B2 holds x, so A2's long text has to stop at B2, while A1's runs on into the empty B1.
		sheet.setText(1, 1, "x");
		BufferedImage bi = paint(2, 3);
		ShapeStyle b1 = cell(0, 1), b2 = cell(1, 1);
		assertTrue(dark(bi, b1.left + 1, b1.top + 1, b1.right - 1, b1.bottom - 1) > 10, "runs into B1");
		// The check starts 12 pixels into B2, past the x drawn there.
		assertTrue(dark(bi, b2.left + 12, b2.top + 1, b2.right - 1, b2.bottom - 1) == 0, "stops at B2");
	}

	@Test
	void paintTellsHowManyRowsAndColumnsFitted() throws Exception
	{
		Rectangle rect = new Rectangle();
		renderer.getRangeBounds(0, 0, 1, 1, rect);
		BufferedImage bi = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		// 10 rows and 10 columns are asked for, but the image holds only A1:B2, so paint writes
		// back 2 and 2.
		int[] rows = {10}, cols = {10};
		renderer.paint(g, 0, 0, rect.width, rect.height, 0, 0, rows, cols, 0, 0, 0, 0);
		g.dispose();
		assertEquals(2, rows[0]);
		assertEquals(2, cols[0]);
	}

	@Test
	void chartsOfTheSheetArePaintedOverTheirCells() throws Exception
	{
		sheet.setText(0, 1, "North");
		for (int r = 1; r <= 3; r++)
		{
			sheet.setText(r, 0, "M" + r);
			sheet.setNumber(r, 1, 10 * r);
		}
		// Set to chart type 0 and linked to A1:B4, which holds the header and three rows of
		// values.
		com.selnotia.ss.ChartModel chart = (com.selnotia.ss.ChartModel) sheet.addGRObject((short) 4, 3, 0, 8, 12).getShape();
		chart.getChartSource().chart.setType((short) 0, false, true);
		chart.setLinkRange("A1:B4", false);
		BufferedImage bi = paint(13, 9);
		int series = 0;
		ShapeStyle inside = new ShapeStyle();
		renderer.computeBounds(0, 3, 11, 7, inside);
		for (int y = inside.top; y < inside.bottom; y++)
			for (int x = inside.left; x < inside.right; x++)
				if ((bi.getRGB(x, y) & 0xFFFFFF) == 0x9999FF)
					series++;
		assertTrue(series > 200, "columns of the series: " + series);
	}

	@Test
	void autoShapesAndTextBoxesArePaintedWithTheirFillLineAndText() throws Exception
	{
		com.selnotia.drawing.Shape rect = sheet.addGRObject((short) 0, 1, 1, 3, 4).getShape();
		// As with cell fills, 0x0000FF in property 0x181 is expected to paint red.
		rect.setProperty(0x181, 0x0000FF);
		// This object takes text; "Note" has to show inside its box.
		com.selnotia.ss.RowAccessor box = sheet.addGRObject((short) 7, 4, 1, 7, 6);
		box.setText("Note");
		BufferedImage bi = paint(8, 8);
		ShapeStyle r = new ShapeStyle();
		renderer.computeBounds(1, 1, 3, 2, r);
		assertEquals(0xFF0000, rgb(bi, (r.left + r.right) / 2, (r.top + r.bottom) / 2), "red fill");
		assertEquals(0x000000, rgb(bi, r.left, (r.top + r.bottom) / 2), "black outline");
		ShapeStyle b = new ShapeStyle();
		renderer.computeBounds(1, 4, 5, 6, b);
		assertTrue(dark(bi, b.left + 2, b.top + 2, b.right - 2, b.bottom - 2) > 10, "text of the box");
	}
}
