/*
 * Checks what happens to sheet references when a sheet or a range moves to another book, and when
 * a sheet is copied within its own book. A reference to a sheet that stayed in the source book
 * becomes an external link written with the source book's name in brackets and gives an error. A
 * reference to the copied sheet itself is rewritten to point at the copy. The first test also
 * writes .xls and .xlsx and reads them back, the xlsx both with the default reader and with StAX
 * mode off, so links must survive every path.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class CopiedSheetLinksTest
{
	@Test
	void aSheetCopiedFromAnotherBookLinksToTheSheetsLeftBehindAndKeepsItsOwnReferencesLocal() throws Exception
	{
		WorkBook a = new WorkBook();
		a.setWorkbookName("Source");
		a.setNumSheets(2);
		a.setNumber(0, 0, 0, 2);
		a.setNumber(1, 0, 0, 5);
		// Three kinds of reference on the first sheet: one to the other sheet, one to the sheet
		// itself, and one 3-D range spanning both sheets.
		a.setFormula(0, 1, 0, "Sheet2!A1*2");
		a.setFormula(0, 2, 0, "Sheet1!A1+1");
		a.setFormula(0, 3, 0, "SUM(Sheet1:Sheet2!A1)");
		WorkBook b = new WorkBook();
		b.setSheetName(0, "Other");
		b.setNumSheets(2);
		// Source sheet 0 lands at index 1 of b and keeps the name Sheet1, which is free because
		// b's first sheet is named Other. Its own Sheet1 reference can therefore stay local while
		// Sheet2 has to turn external.
		b.CopySheetFromBook(a, 0, 1);
		b.setNumber(0, 0, 0, 100);
		b.setNumber(1, 0, 0, 7);
		assertEquals("[Source]Sheet2!A1*2", b.getFormula(1, 1, 0));
		assertEquals("Sheet1!A1+1", b.getFormula(1, 2, 0));
		assertEquals("SUM([Source]Sheet1:Sheet2!A1)", b.getFormula(1, 3, 0));
		// Source's Sheet2 is not in b, so the linked formula evaluates to an error.
		assertEquals(-WorkBook.TypeError, b.getType(1, 1, 0));
		// 8 is the copy's A1 value 7 plus 1, not the source's 2 plus 1, so Sheet1 now names the
		// copy.
		assertEquals(8, b.getNumber(1, 2, 0));
		ByteArrayOutputStream xls = new ByteArrayOutputStream(), xlsx = new ByteArrayOutputStream();
		b.write(xls);
		b.writeXLSX(xlsx);
		WorkBook fromXls = new WorkBook(), fromXlsx = new WorkBook(), fromXlsxDom = new WorkBook();
		fromXls.read(new ByteArrayInputStream(xls.toByteArray()));
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		fromXlsxDom.setXMLStaxMode(false);
		fromXlsxDom.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		// Each read-back book must keep the external link text and the local reference, whichever
		// reader built it.
		for (WorkBook back : new WorkBook[] {fromXls, fromXlsx, fromXlsxDom})
		{
			assertEquals("[Source]Sheet2!A1*2", back.getFormula(1, 1, 0));
			assertEquals("Sheet1!A1+1", back.getFormula(1, 2, 0));
			assertEquals("SUM([Source]Sheet1:Sheet2!A1)", back.getFormula(1, 3, 0));
			// Setting 9 in the read-back copy must give 9 + 1 = 10, which shows the reference
			// still resolves locally after the round trip.
			back.setNumber(1, 0, 0, 9);
			assertEquals(10, back.getNumber(1, 2, 0));
		}
	}

	@Test
	void aSheetCopiedWithinItsBookPointsItsOwnReferencesAtTheCopyAndLeavesTheOriginalAlone() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 0, 2);
		book.setFormula(0, 1, 0, "Sheet1!A1+1");
		// The assertions below expect the copy at index 0 under the name Sheet1 (2), with the
		// original moved to index 1.
		book.copySheet(0);
		book.setNumber(0, 0, 0, 40);
		book.recalc();
		// The name holds a space, so it is quoted; the copy's reference points at itself, giving
		// 40 + 1 = 41, while the original still reads its own 2 + 1 = 3.
		assertEquals("'Sheet1 (2)'!A1+1", book.getFormula(0, 1, 0));
		assertEquals("Sheet1!A1+1", book.getFormula(1, 1, 0));
		assertEquals(41, book.getNumber(0, 1, 0));
		assertEquals(3, book.getNumber(1, 1, 0));
	}

	@Test
	void cellsCopiedFromAnotherBookKeepTheirSourceSheetAsAnExternalLink() throws Exception
	{
		WorkBook a = new WorkBook();
		a.setWorkbookName("Source");
		a.setFormula(0, 1, 0, "Sheet1!A1+1");
		WorkBook b = new WorkBook();
		// Arguments run sheet, first row, first column, last row, last column for the target, then
		// the same for the source book, so A2 alone is copied.
		b.copyRange(0, 1, 0, 1, 0, a, 0, 1, 0, 1, 0);
		assertEquals("[Source]Sheet1!A1+1", b.getFormula(0, 1, 0));
	}

	@Test
	void aFormulaNamingALinkNumberTheBookDoesNotHaveGetsANewLinkAndGivesRefError() throws Exception
	{
		WorkBook book = new WorkBook();
		// No link 5 exists in a new book, yet the formula is still accepted and shows #REF! rather
		// than throwing.
		book.setFormula(0, 0, 0, "[5]Data!A1");
		assertEquals(-WorkBook.TypeError, book.getType(0, 0, 0));
		assertEquals("#REF!", book.getText(0, 0, 0));
	}
}
