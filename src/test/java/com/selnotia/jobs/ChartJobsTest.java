/*
 * Drives charts of a new WorkBook through its public calls and checks what ends up in the written
 * files or a rendered image: chart XML in an .xlsx, records in the .xls Workbook stream, values
 * read back by another WorkBook, and pixel counts. chartPart writes the book into memory and pulls
 * out the first chart part, while the XLS test walks the stream's records itself. Most tests first
 * link a chart to CSV data put in Sheet1.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.ChartFormat;
import com.selnotia.ChartShape;
import com.selnotia.WorkBook;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

/** What a user sets on a chart of a new WorkBook, as the written files say it. */
class ChartJobsTest
{
	private static String chartPart(WorkBook book) throws Exception
	{
		// Writes into memory, then scans the zip entries in order and returns the first whose name
		// starts with xl/charts/chart, decoded as UTF-8; reaching the end without one fails the
		// test.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				if (e.getName().startsWith("xl/charts/chart"))
					return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		}
		throw new AssertionError("no chart part");
	}

	@Test
	void valueLabelsOfASeriesAreNotHiddenPointByPointInXlsx() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("m,North\nJan,1\nFeb,3");
		ChartShape chart = book.addChart(5, 1, 12, 20);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		// The format for series 0 as a whole is fetched, changed and set back; calling the setter
		// is what stores the change.
		ChartFormat labels = chart.getDataLabelFormat(0);
		labels.setDataLabelType(ChartFormat.DataLabelValue);
		chart.setDataLabelFormat(0, labels);
		String xml = chartPart(book);
		// The value flag appears on the series, and no per-point label element is written for it.
		assertTrue(xml.contains("<c:showVal val=\"1\"/>"), xml);
		assertFalse(xml.contains("<c:dLbl>"), xml);
	}

	@Test
	void theTextGivenToAPointLabelIsKeptAcrossXlsxAndXls() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("m,North\nJan,1\nFeb,3");
		ChartShape chart = book.addChart(5, 1, 12, 20);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		ChartFormat labels = chart.getDataLabelFormat(0);
		labels.setDataLabelType(ChartFormat.DataLabelValue);
		chart.setDataLabelFormat(0, labels);
		// Point 1 of series 0 gets its own label format before its text is set.
		chart.setDataLabelFormat(0, 1, labels);
		chart.setDataLabelText(0, 1, "Peak", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		// The same book is checked through an .xlsx round trip and then through an .xls one
		// written by write.
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Peak", back.getChart(0).getDataLabelText(0, 1));
		out = new ByteArrayOutputStream();
		book.write(out);
		back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Peak", back.getChart(0).getDataLabelText(0, 1));
	}

	@Test
	void aNewPieGivesEachSliceItsOwnColour() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("m,North\nJan,1\nFeb,3\nMar,2");
		ChartShape chart = book.addChart(3, 1, 10, 20);
		chart.setChartType(ChartShape.Pie);
		chart.setLinkRange("Sheet1!$A$1:$B$4", false);
		// Rows 0 to 21 and columns 0 to 11 cover the whole chart placed above.
		BufferedImage image = book.sheetRangeToImage(0, 0, 21, 11);
		// Counts pixels painted exactly in the second slice's colour; more than 1000 shows that
		// slice has a colour of its own.
		int second = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 0x993366)
					second++;
		assertTrue(second > 1000, "pixels of the second slice colour: " + second);
	}

	@Test
	void aHiddenLegendStaysHiddenAcrossXlsx() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("m,North\nJan,1\nFeb,3");
		ChartShape chart = book.addChart(5, 1, 12, 20);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		// The flag is written to .xlsx and read back into a separate WorkBook.
		chart.setLegendVisible(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertFalse(back.getChart(0).isLegendVisible());
	}

	@Test
	void aLegendReadFromXlsStandsWhereItsPlacementSays() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("m,North\nJan,1\nFeb,3");
		book.addChart(5, 1, 12, 20).setLinkRange("Sheet1!$A$1:$B$3", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written with write, the .xls path, and rendered from the book read back, so the legend
		// position comes from the stored placement.
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		BufferedImage image = back.sheetRangeToImage(0, 0, 22, 14);
		// the chart spans columns 5 to 12 (64 pixels each); a docked legend on the right leaves its top left corner free
		int key = 0;
		// x from 320 to 339 is where column 5 starts at 64 pixels a column, and y from 0 to 59
		// covers the top rows. Legend key colour there would mean the legend was drawn at the
		// chart's top left.
		for (int y = 0; y < 60; y++)
			for (int x = 320; x < 340; x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 0x9999FF)
					key++;
		assertEquals(0, key, "legend key pixels at the top left of the chart");
	}

	@Test
	void anAxisLineSetToNoneIsWrittenToXlsAsNoLineNotAsTheAutomaticOne() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("m,North\nJan,1\nFeb,3");
		ChartShape chart = book.addChart(5, 1, 12, 20);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		ChartFormat axis = chart.getAxisFormat(ChartShape.YAxis, 0);
		axis.setLineNone();
		chart.setAxisFormat(ChartShape.YAxis, 0, axis);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		// Opens the Workbook stream of the compound file to read its raw records.
		StorageStream stream = new CompoundStorage(new ByteArrayInputStream(out.toByteArray())).openStream("Workbook", CompoundStorage.READ);
		byte[] data = new byte[stream.length()];
		// read may return fewer bytes than asked, so the loop advances by what each call delivered
		// until the buffer is full.
		for (int n = 0; n < data.length;)
			n += stream.read(data, n, data.length - n);
		// LINEFORMAT (0x1007): colour, pattern (5 no line), weight, flags (bit 0 automatic)
		int noLines = 0;
		// Each record is a little-endian 2-byte type and 2-byte length followed by that many
		// bytes, so the next record starts 4 + length further on. In a LINEFORMAT the colour fills
		// pos + 4 to pos + 7, putting the pattern's low byte at pos + 8 and the flags' low byte at
		// pos + 12.
		for (int pos = 0; pos + 4 <= data.length; pos += 4 + ((data[pos + 2] & 0xFF) | (data[pos + 3] & 0xFF) << 8))
			if (((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8) == 0x1007 && data[pos + 8] == 5 && (data[pos + 12] & 1) == 0)
				noLines++;
		// The one axis set to none should give exactly one record with pattern 5 and the automatic
		// bit clear.
		assertEquals(1, noLines);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		// Read back, the axis reports no line again.
		assertTrue(back.getChart(0).getAxisFormat(ChartShape.YAxis, 0).isLineNone());
	}

	@Test
	void aChartSheetKeepsOneChartWhenItsChartIsReplaced() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		// The chart sheet is made at index 1 of two sheets. Adding again at 1, with a picture
		// added in between, must replace the chart rather than add another.
		book.addChartSheet(1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		book.addPicture(10, 10, 40, 40, png.toByteArray());
		book.addChartSheet(1);
		book.addChartSheet(1).setTitle("Last");
		// One chart remains, it is the one from the last call, and the picture added to the book
		// is still counted.
		assertEquals(1, book.getChartCount());
		assertEquals("Last", book.getChart(0).getTitle());
		assertEquals(1, book.getPictureCount());
	}
}
