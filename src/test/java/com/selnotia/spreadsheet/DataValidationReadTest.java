/*
 * Assembles a binary data validation record byte by byte in little-endian order and reads it with
 * DataValidation.read through a BiffReaderBase spanning the whole array. The full record checks
 * that the texts, the option word fields, the first formula and the area list come out. A copy cut
 * off right after the formula's first token checks that reading ends in EOFException instead of a
 * partial rule.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.ss.BiffReaderBase;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

/**
 * A data validation is read from the fields of a binary DV record: option word, the four texts,
 * both formulas and the cell areas.
 */
class DataValidationReadTest
{
	private Workbook book;
	private WorksheetImpl sheet;

	@BeforeEach
	void newSheet() throws Exception
	{
		book = new Workbook();
		// A new book may have no sheets; one is added so getSheet(0) exists.
		if (book.getSheetCount() == 0)
			book.addSheets(0, 1);
		sheet = (WorksheetImpl) book.getSheet(0);
	}

	/**
	 * Writes the low byte, then the high byte, of the lower 16 bits of v.
	 */
	private static void shortLE(ByteArrayOutputStream out, int v)
	{
		out.write(v & 0xFF);
		out.write(v >> 8 & 0xFF);
	}

	/**
	 * A 16-bit character count, a zero byte, then one byte per char; write keeps only the low 8
	 * bits of each char.
	 */
	private static void text(ByteArrayOutputStream out, String s)
	{
		shortLE(out, s.length());
		out.write(0);
		for (char c : s.toCharArray())
			out.write(c);
	}

	/** type 1 (whole number), error style 1, operator 4; formula 1 = 5 (ptgInt), no formula 2 */
	private static byte[] record(boolean cutInsideFormula)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bits 0-3 hold type 1, bits 4-6 error style 1 and bits 20-23 operator 4; the low half
		// 0x0011 and high half 0x0040 go out as two shorts.
		int options = 0x00400011;
		shortLE(out, options & 0xFFFF);
		shortLE(out, options >>> 16);
		text(out, "Title");
		// An error title of a single NUL character reads back as an empty string.
		text(out, "\0");
		text(out, "Enter a number");
		text(out, "Wrong");
		// Formula 1 is 3 bytes long, then a 16-bit zero, then token 0x1E followed by its 16-bit
		// value 5.
		shortLE(out, 3);
		shortLE(out, 0);
		out.write(0x1E);
		// Returning here leaves the token without its two value bytes.
		if (cutInsideFormula)
			return out.toByteArray();
		shortLE(out, 5);
		// Formula 2 has size 0 and so reads back as null.
		shortLE(out, 0);
		shortLE(out, 0);
		// One area follows, as four 16-bit values 1, 3, 0 and 2.
		shortLE(out, 1);
		shortLE(out, 1);
		shortLE(out, 3);
		shortLE(out, 0);
		shortLE(out, 2);
		return out.toByteArray();
	}

	@Test
	void readsTextsRuleFormulasAndAreas() throws Exception
	{
		byte[] data = record(false);
		DataValidation dv = new DataValidation(sheet);
		// The reader gets the record type, the bytes and the span from 0 to the full length.
		dv.read(new BiffReaderBase(book, sheet, 0x1BE, data, 0, data.length));

		assertEquals("Title", dv.getPromptTitle());
		assertEquals("Enter a number", dv.getPrompt());
		assertEquals("", dv.getErrorTitle());
		assertEquals("Wrong", dv.getErrorMessage());
		assertEquals(1, dv.getValidationType());
		assertEquals(1, dv.getErrorStyle());
		assertEquals(4, dv.getOperator());
		assertEquals("5", dv.getFormula1(0, 0));
		assertNull(dv.getFormula2(0, 0));
		assertEquals(1, dv.getAreaCount());
	}

	@Test
	void recordEndingInsideAFormulaIsRefused() throws Exception
	{
		byte[] data = record(true);
		DataValidation dv = new DataValidation(sheet);
		assertThrows(EOFException.class, () -> dv.read(new BiffReaderBase(book, sheet, 0x1BE, data, 0, data.length)));
	}
}
