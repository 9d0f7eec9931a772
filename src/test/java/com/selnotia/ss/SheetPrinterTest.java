/*
 * Prints a two-page book through SheetPrinter in two ways. One is into PDF bytes through
 * PdfPrinterJob, read back with PdfReader. The other is through the PrinterJob class that the
 * java.awt.printerjob property names, which writes one PNG per page into a temporary directory.
 * Setup puts text in A1 and B6 with a row break at row 5, which gives two pages. Other tests only
 * call paginate and inspect the page count, page order, print area and fit-to-page, and parse
 * turns header codes into sections of styled runs.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.selnotia.PdfPrinterJob;
import com.selnotia.PrintOptions;
import com.selnotia.SheetRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A book printed through SheetPrinter, as WorkBook.exportPDF and WorkBook.print print it: into a
 * PDF through PdfPrinterJob, and onto the printer stand-in.
 */
class SheetPrinterTest
{
	private Workbook book;
	private WorksheetImpl sheet;

	@BeforeEach
	void newBook() throws Exception
	{
		book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		sheet = book.getSheetAt(0);
		sheet.setText(0, 0, "Alpha");
		sheet.setText(5, 1, "Omega");
		sheet.addRowPageBreak(5);
	}

	private SheetPrinter printer(java.awt.print.PrinterJob job)
	{
		return new SheetPrinter(new SheetRenderer(book, book.getFormulaContext()), job, 0);
	}

	@Test
	void pdfOfATwoPageBookHasTheCellTextOnItsPages() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole book goes into the byte stream. Page 1 holds A1 and page 2 holds B6 because of
		// the row break.
		printer(new PdfPrinterJob(out, new PrintOptions(), null)).print(null);

		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(2, reader.getNumberOfPages());
		PdfTextExtractor text = new PdfTextExtractor(reader);
		assertTrue(text.getTextFromPage(1).contains("Alpha"));
		assertTrue(text.getTextFromPage(2).contains("Omega"));
		reader.close();
	}

	@Test
	void printingThroughTheStandInGivesOneImageAPage(@TempDir Path dir) throws Exception
	{
		// java.awt.printerjob names the class that PrinterJob.getPrinterJob creates, and
		// selnotia.printer.dir tells that job where to write its pages. Only the first property is
		// cleared afterwards, so later tests get the normal job again.
		System.setProperty("java.awt.printerjob", "com.selnotia.stubs.PngPrinterJob");
		System.setProperty("selnotia.printer.dir", dir.toString());
		try
		{
			printer(null).print(null);
		}
		finally
		{
			System.clearProperty("java.awt.printerjob");
		}
		File[] pages = dir.toFile().listFiles();
		assertEquals(2, pages.length);
		BufferedImage first = ImageIO.read(dir.resolve("page-1.png").toFile());
		// 595 points is the width of A4 paper in portrait orientation.
		assertEquals(595, first.getWidth(), "A4, the paper of a new book");
		int dark = 0;
		for (int y = 0; y < first.getHeight(); y++)
			for (int x = 0; x < first.getWidth(); x++)
				if ((first.getRGB(x, y) & 0xFF) < 100)
					dark++;
		assertTrue(dark > 10, "page 1 shows its text");
	}

	@Test
	void fitToOnePageAndLandscapeMakeOnePage() throws Exception
	{
		// With the row break removed and text placed at row 120, column 30, the used range spans
		// more than two pages.
		sheet.getPrintInfo().getRowBreaks().clear();
		sheet.setText(120, 30, "far");
		SheetPrinter p = printer(null);
		p.paginate();
		assertTrue(p.getNumberOfPages() > 2);
		PrintSettings ps = sheet.getPrintInfo();
		// Fitting to one page wide and one page tall shrinks everything onto a single page.
		// Landscape then makes the page 842 points wide, the long side of A4.
		ps.setFitToPage(true);
		ps.setFitWidth(1);
		ps.setFitHeight(1);
		ps.setLandscape(true);
		p.paginate();
		assertEquals(1, p.getNumberOfPages());
		assertEquals(842, p.getPageFormat(0).getWidth());
	}

	@Test
	void pageOrderFollowsTheSetting() throws Exception
	{
		sheet.getPrintInfo().getRowBreaks().clear();
		sheet.addRowPageBreak(5);
		// The row break at 5 and the column break at 1 split the used range into 2 by 2 pieces, so
		// paginate makes 4 pages.
		sheet.addColPageBreak(1);
		sheet.setText(5, 1, "Omega");
		SheetPrinter p = printer(null);
		p.paginate();
		assertEquals(4, p.getNumberOfPages());
		// down, then over: the second page is below the first
		assertEquals("0,5,0,0", pos(p.pages(1)));
		sheet.getPrintInfo().setLeftToRight(true);
		p.paginate();
		// Printing left to right puts the second page beside the first: it starts at row 0 and
		// covers column 1, the last used column.
		assertEquals("0,0,1,1", pos(p.pages(1)));
	}

	/**
	 * Gives a page's sheet index, first row, and first and last column as one comparable string.
	 */
	private static String pos(SheetPrinter.Page page)
	{
		return page.sheet + "," + page.r1 + "," + page.c1 + "," + page.c2;
	}

	@Test
	void headerCodesAreReadIntoSections() throws Exception
	{
		SheetPrinter p = printer(null);
		p.paginate();
		// &L, &C and &R open the left, centre and right sections. &P, &N and &A give the page
		// number, page count and sheet name, &B turns bold on, && is a literal ampersand, and &K
		// with six hex digits sets a colour and starts a new run. That is why the right section
		// holds "&x" and "red" as separate runs.
		var sections = p.parse("&LPage &P of &N&C&BSheet &A&R&&x&KFF0000red", sheet, p.pages(0));
		assertEquals("Page 1 of 2", sections.get(0).get(0).text);
		assertEquals("Sheet " + sheet.getName(), sections.get(1).get(0).text);
		assertTrue(sections.get(1).get(0).font.isBold());
		assertEquals("&x", sections.get(2).get(0).text);
		assertEquals("red", sections.get(2).get(1).text);
		assertEquals(0xFF0000, sections.get(2).get(1).color.getRGB() & 0xFFFFFF);
	}

	@Test
	void thePrintAreaLimitsWhatIsPrinted() throws Exception
	{
		sheet.getPrintInfo().getRowBreaks().clear();
		sheet.setText(200, 40, "outside");
		SheetPrinter p = printer(null);
		p.paginate();
		assertTrue(p.getNumberOfPages() > 1);
		// The print area A1:C10 leaves the far cell out, so only one page remains, covering
		// columns 0 to 2.
		book.setSheetLabel(sheet, "A1:C10", book.getContext().getOptions(536870912));
		p.paginate();
		assertEquals(1, p.getNumberOfPages());
		assertEquals("0,0,0,2", pos(p.pages(0)));
	}

	@Test
	void printTitlesRepeatOnEveryPage() throws Exception
	{
		sheet.setText(0, 0, "Heading");
		// Row 1 becomes the print title, so it is drawn again at the top of page 2 above B6.
		book.setUnformattedLabel(sheet, "$1:$1", book.getContext().getOptions(536870912));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		printer(new PdfPrinterJob(out, new PrintOptions(), null)).print(null);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(2, reader.getNumberOfPages());
		PdfTextExtractor text = new PdfTextExtractor(reader);
		String page2 = text.getTextFromPage(2);
		assertTrue(page2.contains("Heading") && page2.contains("Omega"), page2);
		String page1 = text.getTextFromPage(1);
		// Page 1 already contains row 1, so the title is not printed a second time there.
		assertEquals(page1.indexOf("Heading"), page1.lastIndexOf("Heading"), "not repeated where it stands");
		reader.close();
	}

	@Test
	void aChartSheetPrintsItsChartOnAPageOfItsOwn(@TempDir Path dir) throws Exception
	{
		sheet.getPrintInfo().getRowBreaks().clear();
		sheet.setNumber(1, 1, 10);
		sheet.setNumber(2, 1, 20);
		book.addSheets(1, 1);
		WorksheetImpl chartSheet = book.getSheetAt(1);
		chartSheet.setSheetType((short) 1);
		// The chart is placed on the second sheet and linked to A1:B3 of the first sheet.
		ChartModel chart = (ChartModel) chartSheet.addGRObject((short) 4, 0, 0, 6, 19).getShape();
		chart.getChartSource().chart.setType((short) 0, false, true);
		chart.setLinkRange(sheet.getName() + "!A1:B3", false);
		System.setProperty("java.awt.printerjob", "com.selnotia.stubs.PngPrinterJob");
		System.setProperty("selnotia.printer.dir", dir.toString());
		try
		{
			// ALL_SHEETS prints every sheet, so the chart sheet adds a second PNG page after the
			// first sheet's single page.
			new SheetPrinter(new SheetRenderer(book, book.getFormulaContext()), null, SheetPrinter.ALL_SHEETS).print(null);
		}
		finally
		{
			System.clearProperty("java.awt.printerjob");
		}
		assertEquals(2, dir.toFile().listFiles().length);
		BufferedImage page = ImageIO.read(dir.resolve("page-2.png").toFile());
		int series = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xFFFFFF) == 0x993366)
					series++;
		// column A (Alpha, no numbers) is the first series, column B the second
		assertTrue(series > 1000, "columns of the series: " + series);
	}
}
