/*
 * Round-trips books through the binary spreadsheet format and checks what WorkBook.read rebuilds.
 * The helper sampleBook writes a two-sheet book holding a number, accented and CJK text and a
 * cross-sheet formula, with or without a password, and read loads the bytes into a new WorkBook. A
 * second test builds its file with Apache POI's HSSF writer instead, so the reader meets records
 * laid out by another writer, among them long strings, booleans, errors, a merged region and a
 * column width.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Books read from the binary file format: a book written by the library's own writer, a file of
 * another writer with long shared strings split over several records, and a file protected by a
 * password.
 */
class BookLoaderTest
{
	private static WorkBook read(byte[] file, String password) throws Exception
	{
		WorkBook book = new WorkBook();
		// A null password picks the plain read; any other value, even an empty string, goes to the
		// password overload.
		if(password == null)
			book.read(new ByteArrayInputStream(file));
		else
			book.read(new ByteArrayInputStream(file), password);
		return book;
	}

	private static byte[] sampleBook(String password) throws Exception
	{
		WorkBook book = new WorkBook();
		// Sheet indexes come first in setNumber, setText and setFormula, then row and column, so
		// the formula sits in Data!A2 and reads Data!A1 and Other!A1.
		book.setNumSheets(2);
		book.setSheetName(0, "Data");
		book.setSheetName(1, "Other");
		book.setNumber(0, 0, 0, 2.5);
		book.setText(0, 0, 1, "h\u00e9llo \u4e2d");
		book.setNumber(1, 0, 0, 4);
		book.setFormula(0, 1, 0, "A1*2+Other!A1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(password == null)
			book.write(out);
		else
			book.write(out, password);
		return out.toByteArray();
	}

	@Test
	void bookWrittenByTheLibraryReadsBack() throws Exception
	{
		WorkBook book = read(sampleBook(null), null);
		assertEquals(2, book.getNumSheets());
		assertEquals("Data", book.getSheetName(0));
		assertEquals("Other", book.getSheetName(1));
		assertEquals(2.5, book.getNumber(0, 0, 0));
		assertEquals("h\u00e9llo \u4e2d", book.getText(0, 0, 1));
		assertEquals("A1*2+Other!A1", book.getFormula(0, 1, 0));
		// 2.5 * 2 + 4 from Data!A1 and Other!A1 gives 9.
		assertEquals(9, book.getNumber(0, 1, 0));
		// the formula follows its inputs once read
		book.setNumber(1, 0, 0, 10);
		// 2.5 * 2 + 10 = 15.
		assertEquals(15, book.getNumber(0, 1, 0));
	}

	@Test
	void fileOfAnotherWriterReadsBack() throws Exception
	{
		StringBuilder narrow = new StringBuilder();
		// 9000 one-byte characters, more than one record's payload.
		for(int i = 0; i < 9000; i++)
			narrow.append((char)('a' + i % 26));
		StringBuilder wide = new StringBuilder();
		// Every third character is CJK, so the string is stored with two bytes per character and
		// its 6000 characters take about 12000 bytes.
		for(int i = 0; i < 6000; i++)
			wide.append(i % 3 == 0 ? '\u4e00' : 'x');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(HSSFWorkbook wb = new HSSFWorkbook())
		{
			org.apache.poi.ss.usermodel.Sheet s = wb.createSheet("First");
			Row r = s.createRow(0);
			r.createCell(0).setCellValue(7);
			r.createCell(1).setCellValue(0.1);
			r.createCell(2).setCellValue(true);
			r.createCell(3).setCellErrorValue(FormulaError.NA.getCode());
			s.createRow(1).createCell(0).setCellFormula("SUM(A1:B1)");
			// strings longer than one record go on in CONTINUE records
			s.createRow(2).createCell(0).setCellValue(narrow.toString());
			s.createRow(3).createCell(0).setCellValue(wide.toString());
			s.addMergedRegion(new CellRangeAddress(5, 6, 0, 1));
			// Only column E is widened, so the check below can compare it with column F left at
			// its default width.
			s.setColumnWidth(4, 5000);
			wb.write(out);
		}
		WorkBook book = read(out.toByteArray(), null);
		assertEquals("First", book.getSheetName(0));
		assertEquals(7, book.getNumber(0, 0, 0));
		assertEquals(0.1, book.getNumber(0, 0, 1));
		// Codes 3 and 4 are what the book assigns to the boolean and the #N/A error cell.
		assertEquals(3, book.getType(0, 0, 2));
		assertEquals(4, book.getType(0, 0, 3));
		assertEquals("SUM(A1:B1)", book.getFormula(0, 1, 0));
		// 7 + 0.1 is not exactly 7.1 in binary doubles, hence the tolerance.
		assertEquals(7.1, book.getNumber(0, 1, 0), 1e-9);
		assertEquals(narrow.toString(), book.getText(0, 2, 0));
		assertEquals(wide.toString(), book.getText(0, 3, 0));
		assertTrue(book.getColWidth(4) > book.getColWidth(5));
	}

	@Test
	void passwordProtectedBookNeedsItsPassword() throws Exception
	{
		byte[] file = sampleBook("secret");
		assertEquals(2.5, read(file, "secret").getNumber(0, 0, 0));
		// Any exception type passes, so the test fixes only that a wrong password fails, not how.
		assertThrows(Exception.class, () -> read(file, "wrong"));
	}
}
