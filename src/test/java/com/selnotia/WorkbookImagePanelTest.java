package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.ss.ChartModel;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * A chart written as an image through its image panel, in the formats the panel's format text
 * names.
 */
class WorkbookImagePanelTest
{
	private static WorkbookImagePanel panel() throws Exception
	{
		Workbook book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setText(0, 1, "North");
		for (int r = 1; r <= 3; r++)
		{
			sheet.setText(r, 0, "M" + r);
			sheet.setNumber(r, 1, 10 * r);
		}
		ChartModel chart = (ChartModel) sheet.addGRObject((short) 4, 3, 0, 8, 12).getShape();
		chart.getChartSource().chart.setType((short) 0, false, true);
		chart.setLinkRange("A1:B4", false);
		return new WorkbookImagePanel(chart.getChartSource().chart, null);
	}

	private static BufferedImage write(WorkbookImagePanel p, String format, int[][] palette) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		palette[0] = p.writeImage(format, null, out, 400, 300);
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void aChartIsWrittenAsPngWithAPaletteAndAsTrueColourBmp() throws Exception
	{
		WorkbookImagePanel p = panel();
		int[][] pal = new int[1][];
		BufferedImage png = write(p, "png", pal);
		assertEquals(400, png.getWidth());
		assertTrue(pal[0].length <= 256);
		int series = 0;
		for (int y = 0; y < png.getHeight(); y++)
			for (int x = 0; x < png.getWidth(); x++)
				if ((png.getRGB(x, y) & 0xFFFFFF) == 0x9999FF)
					series++;
		assertTrue(series > 1000, "series columns: " + series);
		BufferedImage bmp = write(p, "bmp24", pal);
		assertNull(pal[0]);
		assertEquals(300, bmp.getHeight());
	}

	@Test
	void aPackedRunLengthBmpReadsBackAsTheSamePicture() throws Exception
	{
		WorkbookImagePanel p = panel();
		int[][] pal = new int[1][];
		BufferedImage plain = write(p, "bmp", pal);
		BufferedImage rle = write(p, "bmpPACKRLE", pal);
		for (int y = 0; y < 300; y += 7)
			for (int x = 0; x < 400; x += 7)
				assertEquals(plain.getRGB(x, y), rle.getRGB(x, y));
	}

	@Test
	void aPanelPrintedThroughTheStandInGivesItsChartOnOnePage(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		WorkbookImagePanel p = panel();
		p.setSize(400, 300);
		System.setProperty("selnotia.printer.dir", dir.toString());
		java.awt.print.PrinterJob job = new com.selnotia.stubs.PngPrinterJob();
		int printed = p.getModel().print(new com.selnotia.paint.PrintRequest(job.defaultPage()), job).run();
		assertEquals(1, printed);
		assertEquals(1, dir.toFile().listFiles().length);
		BufferedImage page = ImageIO.read(dir.resolve("page-1.png").toFile());
		int series = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xFFFFFF) == 0x9999FF)
					series++;
		assertTrue(series > 500, "series columns: " + series);
	}
}
