package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

/**
 * A new WorkBook painted: a range as an image, the book as PDF and on the printer stand-in, all
 * off screen.
 */
class OutputJobsTest
{
	@TempDir
	Path dir;

	private static WorkBook sample() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Hello");
		book.setNumber(1, 1, 42);
		return book;
	}

	static int inkedPixels(BufferedImage image)
	{
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
					n++;
		return n;
	}

	@Test
	void rangeImageShowsItsCells() throws Exception
	{
		WorkBook book = sample();
		BufferedImage one = book.sheetRangeToImage(0, 0, 0, 0);
		BufferedImage four = book.sheetRangeToImage(0, 0, 1, 1);
		assertTrue(four.getWidth() > one.getWidth() && four.getHeight() > one.getHeight());
		assertTrue(inkedPixels(one) > 0);
		File png = dir.resolve("r.png").toFile();
		book.sheetRangeToImage(0, 0, 1, 1, png.getPath());
		assertEquals(four.getWidth(), ImageIO.read(png).getWidth());
		assertThrows(Exception.class, () -> book.sheetRangeToImage(3, 3, 1, 1, dir.resolve("x.png").toString()));
	}

	@Test
	void pdfHoldsTheSheetText() throws Exception
	{
		WorkBook book = sample();
		book.setFormula(2, 1, "B2*2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(1, reader.getNumberOfPages());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(text.contains("Hello") && text.contains("42") && text.contains("84") && !text.contains("B2*2"), text);
	}

	static String pdfText(WorkBook book, int page) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		return new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(page);
	}

	@Test
	void pdfShowsNumbersInTheirFormats() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1234.5);
		book.setFormula(0, 1, "A1*2");
		RangeStyle style = book.getRangeStyle(0, 0, 0, 1);
		style.setCustomFormat("#,##0.00");
		book.setRangeStyle(style, 0, 0, 0, 1);
		assertEquals("A1*2", book.getFormula(0, 1), "a formula keeps its place when styled");
		book.setNumber(0, 2, 45000);
		book.setColWidth(2, 12 * 256);
		style = book.getRangeStyle(0, 2, 0, 2);
		style.setCustomFormat("d-mmm-yy");
		book.setRangeStyle(style, 0, 2, 0, 2);
		String text = pdfText(book, 1);
		assertTrue(text.contains("1,234.50") && text.contains("2,469.00") && text.contains("15-Mar-23"), text);
	}

	@Test
	void aFormulaResultIsAlignedAsItsValue() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 5);
		book.setFormula(1, 0, "2+3");
		BufferedImage image = book.sheetRangeToImage(0, 0, 1, 0);
		int h = image.getHeight() / 2;
		for (int y = 1; y < h; y++)
			for (int x = 0; x < image.getWidth(); x++)
				assertEquals(image.getRGB(x, y), image.getRGB(x, y + h), "at " + x + "," + y);
	}

	@Test
	void aGeneralNumberWiderThanItsCellShowsFewerDigits() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setFormula(0, 0, "1/7");
		book.setNumber(1, 0, 1234567890123.0);
		book.setNumber(2, 0, 12345);
		RangeStyle style = book.getRangeStyle(2, 0, 2, 0);
		style.setCustomFormat("0.000000000");
		book.setRangeStyle(style, 2, 0, 2, 0);
		String text = pdfText(book, 1);
		assertTrue(text.matches("(?s)0\\.1428\\d*\\s+1\\.\\d*E\\+12\\s+#+\\s*"), text);
	}

	@Test
	void pdfKeepsTextBeyondLatin() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "αβγ Ж");
		String text = pdfText(book, 1);
		assertTrue(text.contains("αβγ Ж"), text);
	}

	@Test
	void fitToOnePageIgnoresManualBreaks() throws Exception
	{
		WorkBook book = sample();
		book.setText(60, 0, "last");
		book.addRowPageBreak(20);
		book.setPrintScaleFitToPage(true);
		book.setPrintScaleFitHPages(1);
		book.setPrintScaleFitVPages(1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		assertEquals(1, new PdfReader(out.toByteArray()).getNumberOfPages());
	}

	@Test
	void aPrintAreaOfWholeColumnsEndsWhereTheSheetIsUsed() throws Exception
	{
		WorkBook book = sample();
		book.setText(30, 3, "outside");
		book.setPrintArea("A:B");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(1, reader.getNumberOfPages());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(text.contains("Hello") && !text.contains("outside"), text);
	}

	@Test
	void anAddedPictureAndChartAreDrawn() throws Exception
	{
		BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				red.setRGB(x, y, 0xFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		WorkBook book = new WorkBook();
		book.addPicture(1, 1, 3, 5, png.toByteArray());
		BufferedImage image = book.sheetRangeToImage(0, 0, 6, 4);
		assertEquals(0xFF0000, image.getRGB(image.getWidth() * 2 / 5, image.getHeight() / 2) & 0xFFFFFF);
		book.setNumber(0, 0, 10);
		book.setNumber(1, 0, 20);
		book.addChart(3, 1, 9, 15).setLinkRange("Sheet1!$A$1:$A$2", false);
		image = book.sheetRangeToImage(0, 0, 16, 10);
		// the chart's frame on its right edge, at the left of column J
		assertTrue((image.getRGB(image.getWidth() * 9 / 11, image.getHeight() / 2) & 0xFF) < 128);
	}

	@Test
	void printedPagesReachThePrinter() throws Exception
	{
		System.setProperty("java.awt.printerjob", "com.selnotia.stubs.PngPrinterJob");
		System.setProperty("selnotia.printer.dir", dir.toString());
		sample().print();
		BufferedImage page = ImageIO.read(dir.resolve("page-1.png").toFile());
		assertTrue(inkedPixels(page) > 0);
		assertTrue(dir.resolve("page-1.png").toFile().delete());
		WorkBook book = sample();
		book.setPrintNumberOfCopies(3);
		com.selnotia.stubs.PngPrinterJob job = new com.selnotia.stubs.PngPrinterJob();
		book.print(job, null);
		assertTrue(dir.resolve("page-1.png").toFile().exists());
		assertEquals(3, job.getCopies());
	}
}
