/*
 * Writes books to xls, xlsx, xlsb or CSV and reads them back into new books, checking what comes
 * through. This covers view, print and protection settings, hyperlinks, styles and font effects,
 * colours and the palette, calculation settings, document properties, array formulas, selections,
 * and parts edited through Parts.xlsxWith. Where both XML readers matter, a copy is also read with
 * setXMLStaxMode(false). Several tests compare the read book with the one written, or write the
 * read book again to see what it holds.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;
import com.selnotia.ss.links.LinkRecord;

/**
 * What a book keeps of its sheets' settings when it is written to a file and read back.
 */
class RoundTripJobsTest
{
	/**
	 * Every setting goes on sheet 0, the current sheet, except the password on sheet 1 and the
	 * book's structure protection; assertSettings expects exactly this split.
	 */
	private static WorkBook settings() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setPrintLandscape(true);
		book.setPrintTopMargin(1.25);
		book.setPrintHeader("&LHead");
		book.setPrintGridLines(true);
		book.setShowGridLines(false);
		book.setViewScale(150);
		book.setSheetProtected(1, true, "pw");
		// Only summary rows are set, so summary columns must read back unset.
		book.setSummaryRowsBeforeDetail(true);
		book.setBookProtection(true, WorkBook.bookProtectStructure, "bp");
		return book;
	}

	private static void assertSettings(WorkBook back) throws Exception
	{
		back.setSheet(0);
		assertTrue(back.isPrintLandscape());
		assertEquals(1.25, back.getPrintTopMargin());
		assertEquals("&LHead", back.getPrintHeader());
		assertTrue(back.isPrintGridLines());
		assertFalse(back.isShowGridLines());
		assertEquals(150, back.getViewScale());
		assertTrue(back.isSummaryRowsBeforeDetail());
		assertFalse(back.isSummaryColsBeforeDetail());
		assertFalse(back.isSheetProtected(0));
		assertTrue(back.isSheetProtected(1));
		// Structure protection read back from the file blocks inserting a sheet.
		assertThrows(Exception.class, () -> back.insertSheets(0, 1));
	}

	@Test
	void xlsxKeepsViewPrintSetupAndProtection() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		settings().writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertSettings(back);
	}

	@Test
	void xlsKeepsViewPrintSetupAndProtection() throws Exception
	{
		WorkBook book = settings();
		// Frozen panes on sheet 0 and a tab colour on sheet 1 go into the xls file too, and the
		// settings must still read back beside them. The colour is masked to its RGB bits, where
		// 255, 0, 0 is 0xff0000.
		book.freezePanes(0, 0, 2, 1, true);
		book.setSheet(1);
		book.setSheetTabColor(new java.awt.Color(255, 0, 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		assertSettings(back);
		back.setSheet(1);
		assertEquals(0xff0000, back.getSheetTabColor() & 0xffffff);
	}

	@Test
	void xlsKeepsHyperlinksOfEachKind() throws Exception
	{
		WorkBook book = new WorkBook();
		// Four links with type codes 0 to 3. The second spans columns 1 and 2 and carries a
		// tooltip.
		book.addHyperlink(1, 1, 1, 1, "http://example.org/a#top", 0, "site");
		book.addHyperlink(2, 1, 2, 2, "..\\docs\\a.xls", 1, "file").getHyperlinkImpl().setToolTip("tip");
		book.addHyperlink(3, 1, 3, 1, "Sheet1!B2", 3, "cell");
		book.addHyperlink(4, 1, 4, 1, "\\\\server\\share", 2, "unc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		for (int row = 1; row <= 4; row++)
		{
			// Type, target, text and last column of each link are compared with the original, so
			// the two-column link must keep its width.
			LinkRecord was = book.getHyperlink(row, 1).getHyperlinkImpl(), is = back.getHyperlink(row, 1).getHyperlinkImpl();
			assertEquals(was.getType(), is.getType());
			assertEquals(was.getTarget(), is.getTarget());
			assertEquals(was.getText(), is.getText());
			assertEquals(was.getRange().getLastCol(), is.getRange().getLastCol());
		}
		// The tooltip is asked for from the second cell of the two-column link, so the link must
		// be found from any cell of its range.
		assertEquals("tip", back.getHyperlink(2, 2).getHyperlinkImpl().getToolTip());
	}

	@Test
	void xlsbSheetIsReadPastALinkTheSheetRefuses() throws Exception
	{
		WorkBook book = new WorkBook();
		// Reading must not stop at this link: the landscape print setting written with it must
		// still come back.
		book.addHyperlink(2, 1, 2, 2, "..\\docs\\a.xls", 1, "file");
		book.setPrintLandscape(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		WorkBook back = new WorkBook();
		back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(back.isPrintLandscape());
	}

	@Test
	void xlsbKeepsAnUnlockedCellAndAQuotePrefix() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "open");
		book.setText(1, 0, "shut");
		// The leading quote makes the entry text with a quote prefix. After the xlsb round trip,
		// the formatted text still shows '123.
		book.setEntry(2, 0, "'123");
		RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
		style.setLocked(false);
		book.setRangeStyle(style, 0, 0, 0, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		WorkBook back = new WorkBook();
		back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		// Only A1 was unlocked; A2 keeps the default locked state.
		assertFalse(back.getRangeStyle(0, 0, 0, 0).isLocked());
		assertTrue(back.getRangeStyle(1, 0, 1, 0).isLocked());
		assertEquals("'123", back.getFormattedText(2, 0));
		assertEquals("shut", back.getFormattedText(1, 0));
	}

	@Test
	void xlsxAndXlsbKeepTheDocumentProperties() throws Exception
	{
		WorkBook book = new WorkBook();
		// The ampersand in the title must come through each writer and all three readers
		// unchanged.
		book.getBuiltInDocumentProperties().setTitle("Sales & costs");
		book.getBuiltInDocumentProperties().setAuthor("Ann");
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream(), xlsb = new ByteArrayOutputStream();
		book.writeXLSX(xlsx);
		book.writeXLSB(xlsb);
		WorkBook fromXlsx = new WorkBook(), fromXlsb = new WorkBook(), fromDom = new WorkBook();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		fromDom.setXMLStaxMode(false);
		fromDom.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		for (WorkBook back : new WorkBook[] {fromXlsx, fromXlsb, fromDom})
		{
			assertEquals("Sales & costs", back.getBuiltInDocumentProperties().getTitle());
			assertEquals("Ann", back.getBuiltInDocumentProperties().getAuthor());
		}
	}

	@Test
	void xlsKeepsBreaksSelectionIterationAndPalette() throws Exception
	{
		WorkBook book = new WorkBook();
		book.addRowPageBreak(10);
		book.addColPageBreak(4);
		book.setActiveCell(4, 2);
		book.setIterationEnabled(true);
		book.setIterationMax(50);
		book.setIterationMaxChange(0.01);
		// Palette entry 20 is set to 10, 20, 30, which reads back as 0x0a141e once the top byte is
		// masked off.
		book.setPaletteEntry(20, 10, 20, 30);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(10, back.getRowPageBreaks()[0]);
		assertEquals(4, back.getColPageBreaks()[0]);
		assertEquals(4, back.getActiveRow());
		assertEquals(2, back.getActiveCol());
		assertTrue(back.isIterationEnabled());
		assertEquals(50, back.getIterationMax());
		assertEquals(0.01, back.getIterationMaxChange());
		assertEquals(0x0a141e, back.getPaletteEntry(20) & 0xffffff);
	}

	@Test
	void xlsxAndXlsbKeepTheCalculationSettings() throws Exception
	{
		WorkBook book = new WorkBook();
		// A new book's workbook part has no calcMode. Once automatic recalculation is off, the
		// part holds calcMode="manual".
		assertFalse(Parts.xlsxPart(book, "xl/workbook.xml").contains("calcMode"));
		book.setIterationEnabled(true);
		book.setIterationMax(50);
		book.setIterationMaxChange(0.01);
		book.setAutoRecalc(false);
		assertTrue(Parts.xlsxPart(book, "xl/workbook.xml").contains("calcMode=\"manual\""));
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream(), xlsb = new ByteArrayOutputStream();
		book.writeXLSX(xlsx);
		book.writeXLSB(xlsb);
		WorkBook fromXlsx = new WorkBook(), fromXlsb = new WorkBook(), fromDom = new WorkBook();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		fromDom.setXMLStaxMode(false);
		fromDom.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		for (WorkBook back : new WorkBook[] {fromXlsx, fromXlsb, fromDom})
		{
			assertTrue(back.isIterationEnabled());
			assertEquals(50, back.getIterationMax());
			assertEquals(0.01, back.getIterationMaxChange());
			// Each read book writes its workbook part again, which shows that manual calculation
			// survived the file.
			assertTrue(Parts.xlsxPart(back, "xl/workbook.xml").contains("calcMode=\"manual\""));
		}
	}

	@Test
	void xlsxKeepsShrinkToFit() throws Exception
	{
		WorkBook book = new WorkBook();
		RangeStyle style = book.getRangeStyle(1, 1, 1, 1);
		style.setShrinkToFit(true);
		book.setRangeStyle(style, 1, 1, 1, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(back.getRangeStyle(1, 1, 1, 1).isShrinkToFit());
		// The flag stays on B2 only; B3 just below reads back without it.
		assertFalse(back.getRangeStyle(2, 1, 2, 1).isShrinkToFit());
	}

	@Test
	void xlsxAndXlsbKeepAutomaticPageNumbers() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		// Sheet 0 gets start page 3 without automatic numbering; sheet 1 gets 5 and then automatic
		// numbering. After reading, only sheet 1 reports automatic numbering, and sheet 0 keeps 3.
		book.setPrintStartPageNumber(3);
		book.setSheet(1);
		book.setPrintStartPageNumber(5);
		book.setPrintAutoPageNumbering(true);
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream(), xlsb = new ByteArrayOutputStream();
		book.writeXLSX(xlsx);
		book.writeXLSB(xlsb);
		WorkBook fromXlsx = new WorkBook(), fromXlsb = new WorkBook();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		for (WorkBook back : new WorkBook[] {fromXlsx, fromXlsb})
		{
			back.setSheet(0);
			assertFalse(back.isPrintAutoPageNumbering());
			assertEquals(3, back.getPrintStartPageNumber());
			back.setSheet(1);
			assertTrue(back.isPrintAutoPageNumbering());
		}
	}

	@Test
	void xlsKeepsTheDocumentPropertiesWhenTheyAreParsed() throws Exception
	{
		WorkBook book = new WorkBook();
		// Parsing is switched on in both the writing and the reading book.
		book.setDocPropParsing(true);
		book.getBuiltInDocumentProperties().setTitle("Plan");
		book.getBuiltInDocumentProperties().setAuthor("Ann");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.setDocPropParsing(true);
		back.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Plan", back.getBuiltInDocumentProperties().getTitle());
		assertEquals("Ann", back.getBuiltInDocumentProperties().getAuthor());
	}

	@Test
	void xlsbKeepsThePalette() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setPaletteEntry(20, 10, 20, 30);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		WorkBook back = new WorkBook();
		back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(0x0a141e, back.getPaletteEntry(20) & 0xffffff);
		// Entry 21 was never set and must read back equal to the original's, so xlsb carries unset
		// entries as they were.
		assertEquals(book.getPaletteEntry(21), back.getPaletteEntry(21));
	}

	@Test
	void xlsbKeepsAnExactDefaultColumnWidth() throws Exception
	{
		WorkBook book = new WorkBook();
		// The width of 3000 must come back exactly, not rounded on the way through xlsb.
		book.setDefaultColWidth(3000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		WorkBook back = new WorkBook();
		back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(3000, back.getDefaultColWidth());
	}

	@Test
	void csvWritesLogicalValuesAsTrueAndFalse() throws Exception
	{
		WorkBook book = new WorkBook();
		// The entered text TRUE becomes a logical value and 1>2 gives false. CSV writes them as
		// TRUE and FALSE, and trim drops the line ending.
		book.setEntry(0, 0, "TRUE");
		book.setFormula(0, 1, "1>2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeCSV(out);
		assertEquals("TRUE,FALSE", out.toString("UTF-8").trim());
		assertEquals("TRUE", book.getFormattedText(0, 0));
	}

	@Test
	void csvOfAnEmptySheetIsEmpty() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new WorkBook().writeCSV(out);
		// A new sheet has no cells, so nothing but whitespace may be written.
		assertEquals("", out.toString("UTF-8").trim());
	}

	@Test
	void xlsKeepsAnArrayFormula() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(1, 1, 2);
		book.setNumber(2, 1, 3);
		// One formula spans rows 10 and 11 of column B, and row 11 gives B3*2 = 6. Once B3 is set
		// to 5 in both books, the read book must recalculate to the same results as the original.
		book.setArrayFormula(10, 1, 11, 1, "B2:B3*2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(book.getFormula(10, 1), back.getFormula(10, 1));
		assertEquals(book.getFormula(11, 1), back.getFormula(11, 1));
		assertEquals(6, back.getNumber(11, 1));
		book.setNumber(2, 1, 5);
		back.setNumber(2, 1, 5);
		assertEquals(book.getNumber(11, 1), back.getNumber(11, 1));
		assertEquals(book.getNumber(10, 1), back.getNumber(10, 1));
	}

	@Test
	void xlsxKeepsColoursOutsideThePalette() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setSheetTabColor(new java.awt.Color(12, 34, 56));
		RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
		style.setFontColor(0x123456);
		style.setPattern((short) 1);
		style.setPatternFG(0xff0000);
		book.setRangeStyle(style, 0, 0, 0, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(0x0c2238, back.getSheetTabColor() & 0xffffff);
		RangeStyle got = back.getRangeStyle(0, 0, 0, 0);
		assertEquals(0x123456, got.getFontColor());
		assertEquals(0xff0000, got.getPatternFG());
	}

	@Test
	void xlsKeepsWhatAProtectedSheetAllows() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "x");
		book.setSheetProtected(0, WorkBook.sheetProtectionAllowSort | WorkBook.sheetProtectionAllowFormatCells, "pw");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		back.writeXLSX(again);
		// The read xls book is written as xlsx, and only the sheetProtection start tag of each
		// sheet part is kept. Its attributes, the allowed sort and cell formatting included, must
		// match the original's tag exactly.
		assertEquals(Parts.xlsxPart(book, "xl/worksheets/sheet1.xml").replaceAll(".*(<sheetProtection[^>]*>).*", "$1"),
				Parts.xlsxPart(back, "xl/worksheets/sheet1.xml").replaceAll(".*(<sheetProtection[^>]*>).*", "$1"));
	}

	@Test
	void xlsbAndXlsxKeepTheFontEffects() throws Exception
	{
		WorkBook book = new WorkBook();
		RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
		// Two cells with disjoint sets of effects, so each read cell must show its own effects and
		// none of the other's.
		style.setFontItalic(true);
		style.setFontSuperscript(true);
		style.setFontOutline(true);
		style.setFontShadow(true);
		book.setRangeStyle(style, 0, 0, 0, 0);
		style = book.getRangeStyle(1, 0, 1, 0);
		style.setFontStrikeout(true);
		style.setFontSubscript(true);
		book.setRangeStyle(style, 1, 0, 1, 0);
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream(), xlsb = new ByteArrayOutputStream();
		book.writeXLSX(xlsx);
		book.writeXLSB(xlsb);
		WorkBook fromXlsx = new WorkBook(), fromXlsb = new WorkBook();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		for (WorkBook back : new WorkBook[] {fromXlsx, fromXlsb})
		{
			RangeStyle first = back.getRangeStyle(0, 0, 0, 0), second = back.getRangeStyle(1, 0, 1, 0);
			assertTrue(first.getFontItalic() && first.isFontSuperscript() && first.getFontOutline() && first.getFontShadow());
			assertFalse(first.getFontStrikeout() || first.isFontSubscript());
			assertTrue(second.getFontStrikeout() && second.isFontSubscript());
			assertFalse(second.getFontItalic() || second.getFontOutline() || second.isFontSuperscript());
		}
	}

	@Test
	void xlsxAndXlsbKeepHyperlinksOfEachKind() throws Exception
	{
		WorkBook book = new WorkBook();
		book.addHyperlink(1, 1, 1, 1, "http://example.org/a", LinkRecord.URL, "site");
		book.addHyperlink(2, 1, 2, 1, "C:\\docs\\a.xls", LinkRecord.FILE, "file");
		book.addHyperlink(3, 1, 3, 1, "Sheet1!B2", LinkRecord.CELL, "cell");
		book.addHyperlink(4, 1, 4, 1, "mailto:a@b.org", LinkRecord.MAIL, "mail");
		// The URL target appears as a relationship Target in the sheet's relationships part.
		assertTrue(Parts.xlsxPart(book, "xl/worksheets/_rels/sheet1.xml.rels").contains("Target=\"http://example.org/a\""));
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream(), xlsb = new ByteArrayOutputStream();
		book.writeXLSX(xlsx);
		book.writeXLSB(xlsb);
		WorkBook fromXlsx = new WorkBook(), fromXlsb = new WorkBook();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		for (WorkBook back : new WorkBook[] {fromXlsx, fromXlsb})
			for (int row = 1; row <= 4; row++)
			{
				LinkRecord was = book.getHyperlink(row, 1).getHyperlinkImpl(), is = back.getHyperlink(row, 1).getHyperlinkImpl();
				assertEquals(was.getType(), is.getType());
				assertEquals(was.getTarget(), is.getTarget());
			}
	}

	@Test
	void xlsKeepsTheViewType() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		// Sheet 0 gets view type 2, sheet 1 gets type 1 and sheet 2 keeps its default; the types
		// are compared sheet by sheet.
		book.setSheetViewType(2);
		book.setSheet(1);
		book.setSheetViewType(1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		for (int sheet = 0; sheet < 3; sheet++)
		{
			book.setSheet(sheet);
			back.setSheet(sheet);
			assertEquals(book.getSheetViewType(), back.getSheetViewType());
		}
	}

	@Test
	void xlsAndXlsxKeepASelectedArea() throws Exception
	{
		WorkBook book = new WorkBook();
		// Panes are frozen before the selection, so the selection is kept with panes present.
		// B2:C4 reads back as rows 1 to 3 and columns 1 to 2, counted from 0.
		book.freezePanes(0, 0, 3, 2, false);
		book.setSelection("B2:C4");
		ByteArrayOutputStream xls = new ByteArrayOutputStream(), xlsx = new ByteArrayOutputStream();
		book.write(xls);
		book.writeXLSX(xlsx);
		WorkBook fromXls = new WorkBook(), fromXlsx = new WorkBook();
		fromXls.read(new ByteArrayInputStream(xls.toByteArray()));
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		for (WorkBook back : new WorkBook[] {fromXls, fromXlsx})
		{
			assertEquals(1, back.getSelection().getRow1());
			assertEquals(1, back.getSelection().getCol1());
			assertEquals(3, back.getSelection().getRow2());
			assertEquals(2, back.getSelection().getCol2());
		}
	}

	@Test
	void xlsxKeepsTheBookCodeNameApartFromItsName() throws Exception
	{
		// Any codeName attribute is removed and a new one is put on workbookPr, giving a code name
		// this library did not write. Each reader mode must read it and write it out again.
		byte[] coded = Parts.xlsxWith(new WorkBook(), "xl/workbook.xml",
				s -> s.replaceAll(" codeName=\"[^\"]*\"", "").replace("<workbookPr", "<workbookPr codeName=\"Ledger7\""));
		for (boolean stax : new boolean[] {true, false})
		{
			WorkBook back = new WorkBook();
			back.setXMLStaxMode(stax);
			back.readXLSX(new ByteArrayInputStream(coded));
			assertTrue(Parts.xlsxPart(back, "xl/workbook.xml").contains("codeName=\"Ledger7\""));
		}
	}

	@Test
	void anArrayFormulaShowsItsTextOnlyInItsFirstCellWhenReadBack() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(2, 0, 1);
		// One array formula over B3:B4. After reading, only B3 shows the formula text and B4 gives
		// an empty string; the xlsx copy is read in DOM mode.
		book.setArrayFormula(2, 1, 3, 1, "A3:A4*2");
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream(), xlsb = new ByteArrayOutputStream();
		book.writeXLSX(xlsx);
		book.writeXLSB(xlsb);
		WorkBook fromXlsx = new WorkBook(), fromXlsb = new WorkBook();
		fromXlsx.setXMLStaxMode(false);
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		fromXlsb.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		for (WorkBook back : new WorkBook[] {fromXlsx, fromXlsb}) {
			assertEquals("A3:A4*2", back.getFormula(2, 1));
			assertEquals("", back.getFormula(3, 1));
		}
	}

	@Test
	void stylesAndDrawingsOfAnotherWriterReadAsTheFileSays() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "a");
		RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
		style.setHorizontalAlignment(RangeStyle.HorizontalAlignmentCenter);
		book.setRangeStyle(style, 0, 0, 0, 0);
		WorkBook back = new WorkBook();
		// The alignment element gains an explicit wrapText="0", which must read as word wrap off.
		back.readXLSX(new ByteArrayInputStream(Parts.xlsxWith(book, "xl/styles.xml", s -> s.replace("<alignment ", "<alignment wrapText=\"0\" "))));
		assertFalse(back.getRangeStyle(0, 0, 0, 0).isWordWrap());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 3 by 3 PNG is the picture data for both pictures.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		book.addPicture(1, 1, 3, 3, png.toByteArray());
		book.addPicture(5, 1, 7, 3, png.toByteArray());
		// an indented mc:AlternateContent around the first picture
		back = new WorkBook();
		// Declaring the mc prefix on the root keeps the edited part namespace-valid. Both pictures
		// must be read, the wrapped one included, so the count is 2.
		back.readXLSX(new ByteArrayInputStream(Parts.xlsxWith(book, "xl/drawings/drawing1.xml", s -> s
				.replace("xmlns:xdr=", "xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" xmlns:xdr=")
				.replaceFirst("<xdr:twoCellAnchor>", "<mc:AlternateContent>\n  <mc:Choice Requires=\"a14\">\n    <xdr:twoCellAnchor>")
				.replaceFirst("</xdr:twoCellAnchor>", "</xdr:twoCellAnchor>\n  </mc:Choice>\n</mc:AlternateContent>"))));
		assertEquals(2, back.getPictureCount());
	}

	@Test
	void aConditionalFormatWithOnlyALeftBorderReadsBackWithOnlyThatSide() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 5);
		book.setSelection(0, 0, 2, 0);
		com.selnotia.ConditionFormat cf = book.CreateConditionFormat();
		com.selnotia.spreadsheet.FormatCondition rule = cf.getRule();
		rule.setType((short) 1);
		rule.setOperator((short) 1);
		rule.setFormula1("1", 0, 0);
		rule.setFormula2("10", 0, 0);
		rule.setBorderModified(true);
		// Only the left border has a style, 2, though both left and right are marked modified; the
		// right side must read back with style 0.
		rule.getBorder().leftStyle = 2;
		rule.setLeftBorderModified(true);
		rule.setRightBorderModified(true);
		book.setConditionalFormats(new com.selnotia.ConditionFormat[] {cf});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		// Conditional formats are set and fetched for the current selection, so the read book
		// selects the same A1:A3.
		back.setSelection(0, 0, 2, 0);
		com.selnotia.spreadsheet.FormatCondition read = back.getConditionalFormats()[0].getRule();
		assertEquals(2, read.getBorder().leftStyle);
		assertEquals(0, read.getBorder().rightStyle);
	}
}
