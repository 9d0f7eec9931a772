/*
 * Round-trips one sample book through each file format and entry point the WorkBook offers: .xls
 * by path and stream, .xlsx and .xlsb, password-protected .xls and .xlsx, a file URL, and CSV.
 * sample builds a fresh two-sheet book each time. assertSample checks the same cells on whatever
 * came back, so every format must keep the sheet name, text, number, formula text and the
 * formula's result. JUnit's temporary directory holds the written files.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnotia.WorkBook;

/**
 * Books of a new WorkBook written to and read back from files and streams, with and without a
 * password.
 */
class FileJobsTest
{
	@TempDir
	Path dir;

	private static WorkBook sample() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheetName(1, "Two");
		book.setText(0, 0, 0, "text");
		book.setNumber(0, 1, 0, 2.5);
		// A formula on sheet index 1 refers back to A2 of the first sheet, which holds 2.5, so its
		// value is 2.5 * 4 = 10.
		book.setFormula(1, 2, 1, "Sheet1!A2*4");
		return book;
	}

	private static void assertSample(WorkBook book) throws Exception
	{
		assertEquals(2, book.getNumSheets());
		assertEquals("Two", book.getSheetName(1));
		assertEquals("text", book.getText(0, 0, 0));
		assertEquals(2.5, book.getNumber(0, 1, 0));
		// 10 checks the value computed across sheets; the next line checks that the formula text
		// is kept as written.
		assertEquals(10, book.getNumber(1, 2, 1));
		assertEquals("Sheet1!A2*4", book.getFormula(1, 2, 1));
	}

	@Test
	void xlsFileAndStream() throws Exception
	{
		String file = dir.resolve("b.xls").toString();
		sample().write(file);
		WorkBook fromFile = new WorkBook();
		fromFile.read(file);
		assertSample(fromFile);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sample().write(out);
		WorkBook fromStream = new WorkBook();
		fromStream.read(new ByteArrayInputStream(out.toByteArray()));
		assertSample(fromStream);
		// Four bytes that are no known format make read throw.
		assertThrows(Exception.class, () -> new WorkBook().read(new ByteArrayInputStream(new byte[] {1, 2, 3, 4})));
	}

	@Test
	void xlsxAndXlsbFiles() throws Exception
	{
		String xlsx = dir.resolve("b.xlsx").toString();
		sample().writeXLSX(xlsx);
		WorkBook fromXlsx = new WorkBook();
		fromXlsx.readXLSX(xlsx);
		assertSample(fromXlsx);

		File xlsb = dir.resolve("b.xlsb").toFile();
		// The .xlsb goes through a stream the test opens and closes before the file is read back
		// by path.
		try (OutputStream out = new FileOutputStream(xlsb))
		{
			sample().writeXLSB(out);
		}
		WorkBook fromXlsb = new WorkBook();
		fromXlsb.readXLSB(xlsb.getPath());
		assertSample(fromXlsb);
	}

	@Test
	void passwordProtectedXlsNeedsItsPassword() throws Exception
	{
		String file = dir.resolve("p.xls").toString();
		// The same password must be given to read the file; a wrong one throws.
		sample().write(file, "pw");
		WorkBook back = new WorkBook();
		back.read(file, "pw");
		assertSample(back);
		assertThrows(Exception.class, () -> new WorkBook().read(file, "wrong"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sample().write(out, "pw");
		WorkBook fromStream = new WorkBook();
		fromStream.read(new ByteArrayInputStream(out.toByteArray()), "pw");
		assertSample(fromStream);
	}

	@Test
	void passwordProtectedXlsxStreamAndUrl() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sample().writeXLSX(out, "pw");
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()), "pw");
		assertSample(back);

		File xls = dir.resolve("u.xls").toFile();
		sample().write(xls.getPath(), "pw");
		WorkBook fromUrl = new WorkBook();
		// The file is read through its file: URL with the password; the wrong password throws here
		// too.
		fromUrl.readURL(xls.toURI().toURL().toString(), "pw");
		assertSample(fromUrl);
		assertThrows(Exception.class, () -> new WorkBook().readURL(xls.toURI().toURL().toString(), "no"));
	}

	@Test
	void csvFileHoldsTheSheetText() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "a b");
		book.setNumber(0, 1, 3);
		book.setFormula(1, 1, "B1*2");
		// The chart holds no cells, so the CSV has only the values.
		book.addChart(3, 1, 9, 15);
		Path csv = dir.resolve("b.csv");
		book.writeCSV(csv.toString());
		// Row 1 has nothing in column 0, so its line starts with a comma, and B2 is written as its
		// result 2 * 3 = 6. trim and the CRLF replacement let the check pass whichever line ending
		// is used.
		assertEquals("a b,3\n,6", Files.readString(csv).trim().replace("\r\n", "\n"));
		WorkBook back = new WorkBook();
		back.readCSV(csv.toString());
		assertEquals("a b", back.getText(0, 0));
		// Read back, 6 is a plain number rather than the formula.
		assertEquals(6, back.getNumber(1, 1));
	}

	@Test
	void csvTextReadFromAStreamKeepsItsCells() throws Exception
	{
		WorkBook book = new WorkBook();
		// The plain read is given CSV bytes and still fills the cells; the text in the second line
		// becomes numbers.
		book.read(new java.io.BufferedInputStream(new ByteArrayInputStream("a,b\n1,2\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII))));
		assertEquals("a", book.getText(0, 0));
		assertEquals(2, book.getNumber(1, 1));
	}

	@Test
	void anXlsxPartThatCannotBeReadFailsTheRead() throws Exception
	{
		// a sheet part cut short inside its cells, and a book part naming its sheet by a relationship it lacks
		byte[] cut = Parts.xlsxWith(sample(), "xl/worksheets/sheet1.xml", s -> s.substring(0, s.indexOf("</sheetData>")));
		byte[] unlinked = Parts.xlsxWith(sample(), "xl/workbook.xml", s -> s.replace("r:id=\"rId1\"", "r:id=\"rId9\""));
		for (byte[] file : new byte[][] {cut, unlinked})
		{
			WorkBook back = new WorkBook();
			// The non-StAX XML reader is chosen before each read, so it is that path whose
			// failures are checked.
			back.setXMLStaxMode(false);
			// Each broken file must fail with InvalidArgumentException rather than load as a
			// partial book.
			assertThrows(com.selnotia.util.InvalidArgumentException.class, () -> back.readXLSX(new ByteArrayInputStream(file)));
		}
	}
}
