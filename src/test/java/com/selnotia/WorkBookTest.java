/*
 * Runs the public WorkBook jobs one test at a time: formulas, sheets, fills, styles, view and
 * print settings, and the xls, xlsx, xlsb, XML and CSV streams. Further tests cover validation,
 * tables, conditional formats, pivot tables, protection, charts and add-in functions. Most tests
 * build a new book, act on it and read the result back through the same WorkBook. part unzips a
 * written xlsx to look at one XML part, and model reads the private core field by reflection to
 * reach the sheet model where pivot fields are set and tables refreshed.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The jobs of a book as its user calls them on a new WorkBook.
 */
class WorkBookTest
{
	@Test
	void formulaFollowsTheCellsItReads() throws Exception
	{
		WorkBook book = new WorkBook();
		// The row-and-column form works on the current sheet; the four-argument form used
		// elsewhere takes the sheet index first.
		book.setNumber(0, 0, 2);
		book.setFormula(0, 1, "A1*3");
		assertEquals(6, book.getNumber(0, 1));
		book.setNumber(0, 0, 5);
		// The dependent cell is current on read without a recalc call: 5 * 3 = 15.
		assertEquals(15, book.getNumber(0, 1));
		assertEquals("A1*3", book.getFormula(0, 1));
		// An unclosed parenthesis is refused with an exception rather than stored.
		assertThrows(Exception.class, () -> book.setFormula(0, 2, "SUM(A1"));
	}

	@Test
	void builtInFunctionsAndArrayFormulas() throws Exception
	{
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setNumber(r, 0, r + 1);
		book.setFormula(0, 1, "SUM(A1:A3)");
		assertEquals(6, book.getNumber(0, 1));
		// Rows 0 to 2 of column 2 hold one result each: 1 * 10 in C1 and 3 * 10 in C3.
		book.setArrayFormula(0, 2, 2, 2, "A1:A3*10");
		assertEquals(10, book.getNumber(0, 2));
		assertEquals(30, book.getNumber(2, 2));
	}

	@Test
	void sheetsAreInsertedNamedFoundAndDeleted() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setSheetName(1, "Data");
		assertEquals(1, book.findSheetByName("Data"));
		// One sheet goes in at the front, so Data moves from index 1 to 2.
		book.insertSheets(0, 1);
		assertEquals(4, book.getNumSheets());
		assertEquals("Data", book.getSheetName(2));
		// Deleting the first two sheets leaves Data at index 0 of the two that remain.
		book.deleteSheets(0, 2);
		assertEquals(2, book.getNumSheets());
		assertEquals("Data", book.getSheetName(0));
		// Index 7 is past the last sheet and throws.
		assertThrows(Exception.class, () -> book.setSheet(7));
	}

	@Test
	void fillDownRepeatsTheFirstCell() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 7);
		// Fills A2:A3 from A1, the first cell of the selection.
		book.setSelection(0, 0, 2, 0);
		book.editCopyDown();
		assertEquals(7, book.getNumber(2, 0));
	}

	/** A part of the book written as xlsx. */
	private static String part(WorkBook book, String name) throws Exception
	{
		// Writes the book as xlsx and returns the first zip entry whose name ends with the given
		// name, decoded as UTF-8.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null;)
			if (e.getName().endsWith(name))
				return new String(zip.readAllBytes(), "UTF-8");
		// With no matching entry the result is empty, so a failed contains check prints an empty
		// document.
		return "";
	}

	@Test
	void rangeStyleReachesItsCells() throws Exception
	{
		WorkBook book = new WorkBook();
		RangeStyle style = book.getRangeStyle(0, 0, 1, 1);
		style.setFontBold(true);
		style.setFontSize(280);
		// The changes reach A1:B2 through setRangeStyle; B2 then reads bold with size 280, and C3
		// stays as it was.
		book.setRangeStyle(style, 0, 0, 1, 1);
		assertTrue(book.getRangeStyle(1, 1, 1, 1).getFontBold());
		assertEquals(280, book.getRangeStyle(1, 1, 1, 1).getFontSize());
		assertFalse(book.getRangeStyle(2, 2, 2, 2).getFontBold());
	}

	@Test
	void zoomStaysWithinItsBounds() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setViewScale(150);
		assertEquals(150, book.getViewScale());
		// 150 is kept; 5 is outside the allowed zoom and throws.
		assertThrows(Exception.class, () -> book.setViewScale(5));
	}

	@Test
	void printSetupIsKept() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setPrintLandscape(true);
		book.setPrintTopMargin(1.5);
		book.setPrintHeader("&CReport");
		book.setPrintArea("A1:C3");
		assertTrue(book.isPrintLandscape());
		assertEquals(1.5, book.getPrintTopMargin());
		assertEquals("&CReport", book.getPrintHeader());
		// Set as A1:C3 but read back qualified with the sheet name.
		assertEquals("Sheet1!A1:C3", book.getPrintArea());
	}

	@Test
	void xlsxStreamReadsBack() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "name");
		book.setFormula(1, 0, "2+3");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("name", back.getText(0, 0));
		// After the round trip, the formula 2+3 reads as the number 5.
		assertEquals(5, back.getNumber(1, 0));
	}

	@Test
	void xlsbAndXmlStreamsReadBack() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(2, 1, 4.25);
		ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
		book.writeXLSB(xlsb);
		WorkBook back = new WorkBook();
		back.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
		assertEquals(4.25, back.getNumber(2, 1));

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		book.writeXML(xml);
		WorkBook fromXml = new WorkBook();
		fromXml.readXML(new ByteArrayInputStream(xml.toByteArray()));
		assertEquals(4.25, fromXml.getNumber(2, 1));
	}

	@Test
	void csvTextIsReadAndWritten() throws Exception
	{
		WorkBook book = new WorkBook();
		// Lines split on \n and fields on commas; 2 is taken as a number, b as text.
		book.setCSVString("a,1\nb,2");
		assertEquals("b", book.getText(1, 0));
		assertEquals(2, book.getNumber(1, 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeCSV(out);
		// Decoded as ISO-8859-1, the output must start with the first row.
		assertTrue(out.toString("ISO-8859-1").startsWith("a,1"));
	}

	@Test
	void protectedSheetReportsItsProtection() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setSheetProtected(0, true, "pw");
		assertTrue(book.isSheetProtected(0));
		// Unprotecting takes the same password.
		book.setSheetProtected(0, false, "pw");
		assertFalse(book.isSheetProtected(0));
	}

	@Test
	void sortOrdersRowsByTheirKey() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 3);
		book.setNumber(1, 0, 1);
		book.setNumber(2, 0, 2);
		// With key {1}, the rows 3, 1, 2 come out as 1, 2, 3.
		book.sort(0, 0, 2, 0, true, new int[] {1});
		assertEquals(1, book.getNumber(0, 0));
		assertEquals(3, book.getNumber(2, 0));
	}

	@Test
	void sheetsAreCopiedMovedHiddenAndColoured() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setText(0, 0, "first");
		book.setFormula(0, 1, 0, "LEN(A1)");
		book.setSheet(0);
		// With sheet 0 current, the copy goes to index 2 and keeps both the text and the formula.
		book.copySheet(2);
		assertEquals(3, book.getNumSheets());
		assertEquals("first", book.getText(2, 0, 0));
		assertEquals("LEN(A1)", book.getFormula(2, 1, 0));
		book.setSheet(0);
		book.moveSheet(2);
		assertEquals("Sheet1", book.getSheetName(1));
		assertEquals("first", book.getText(1, 0, 0));
		book.setSheet(1);
		book.setSheetHidden(WorkBook.SheetStateHidden);
		assertEquals(WorkBook.SheetStateHidden, book.getHiddenState());
		book.setSheetTabColor(new java.awt.Color(255, 0, 0));
		// Only the RGB bytes are compared; the high byte of the returned int is masked off.
		assertEquals(0xff0000, book.getSheetTabColor() & 0xffffff);
	}

	@Test
	void sheetAndRangeCopiedFromAnotherBook() throws Exception
	{
		WorkBook source = new WorkBook();
		source.setText(0, 0, "from");
		source.setFormula(1, 0, "1+1");
		WorkBook target = new WorkBook();
		target.setSheetName(0, "Other");
		// A1:A2 of the source's first sheet go into A1:A2 of the target's first sheet, and 1+1 is
		// worked out again there to 2.
		target.copyRange(0, 0, 0, 1, 0, source, 0, 0, 0, 1, 0);
		assertEquals("from", target.getText(0, 0, 0));
		assertEquals(2, target.getNumber(0, 1, 0));
		target.setNumSheets(2);
		target.CopySheetFromBook(source, 0, 1);
		assertEquals("from", target.getText(1, 0, 0));
		// The copy keeps the name Sheet1, which is free because the target's first sheet was
		// renamed Other.
		assertEquals("Sheet1", target.getSheetName(1));
	}

	@Test
	void formulasOfASheetCopiedFromAnotherBookAreCalculatedInTheTargetBook() throws Exception
	{
		WorkBook a = new WorkBook();
		a.setWorkbookName("Source");
		a.setNumSheets(2);
		a.setNumber(1, 0, 0, 5);
		a.setNumber(0, 0, 0, 2);
		a.setNumber(0, 1, 0, 3);
		a.setFormula(0, 2, 0, "A1+A2");
		a.setFormula(0, 3, 0, "SUM(A1:A3)");
		a.setFormula(0, 4, 0, "Sheet2!A1*2");
		a.setArrayFormula(5, 0, 6, 0, "A1:A2*10");
		WorkBook b = new WorkBook();
		b.setSheetName(0, "Other");
		b.setNumSheets(2);
		// Relative formulas stay as written and the Sheet2 reference turns external with an error,
		// as in CopiedSheetLinksTest.
		b.CopySheetFromBook(a, 0, 1);
		assertEquals("A1+A2", b.getFormula(1, 2, 0));
		assertEquals("SUM(A1:A3)", b.getFormula(1, 3, 0));
		assertEquals("[Source]Sheet2!A1*2", b.getFormula(1, 4, 0));
		assertEquals(-WorkBook.TypeError, b.getType(1, 4, 0));
		// The array formula covers A6:A7; its second cell reports no formula text of its own.
		assertEquals("", b.getFormula(1, 6, 0));
		// With A1 = 7 and A2 = 3: A1+A2 = 10, SUM(A1:A3) = 7 + 3 + 10 = 20, and the array's first
		// cell is 7 * 10 = 70. The source keeps 5 and 2.
		b.setNumber(1, 0, 0, 7);
		assertEquals(10, b.getNumber(1, 2, 0));
		assertEquals(20, b.getNumber(1, 3, 0));
		assertEquals(70, b.getNumber(1, 5, 0));
		assertEquals(5, a.getNumber(0, 2, 0));
		assertEquals(2, a.getNumber(0, 0, 0));
	}

	@Test
	void definedNameIsDeletedAndABadReferenceRefused() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 3);
		// The name points at A1 absolutely, so Top*2 gives 3 * 2 = 6.
		book.setDefinedName("Top", "Sheet1!$A$1");
		book.setFormula(0, 1, "Top*2");
		assertEquals(6, book.getNumber(0, 1));
		assertEquals(1, book.getDefinedNameCount());
		assertEquals("Sheet1!$A$1", book.getDefinedName("Top"));
		book.deleteDefinedName("Top");
		book.recalc();
		// Once the name is deleted and the book recalculated, the formula that used it gives an
		// error.
		assertEquals(-WorkBook.TypeError, book.getType(0, 1));
		// Deleting an unknown name throws, and so does a reference with no row number.
		assertThrows(Exception.class, () -> book.deleteDefinedName("Nope"));
		assertThrows(Exception.class, () -> book.setDefinedName("Bad", "Sheet1!$A$"));
	}

	@Test
	void gridLinesAndActiveCell() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setShowGridLines(false);
		book.setActiveCell(3, 2);
		assertFalse(book.isShowGridLines());
		assertEquals(3, book.getActiveRow());
		assertEquals(2, book.getActiveCol());
	}

	@Test
	void viewTypeAndDirection() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setSheetRightToLeft(true);
		// Switching between page break preview and page layout and back checks that each call
		// replaces the previous view.
		book.setSheetViewType(WorkBook.SheetPageBreakPreView);
		assertTrue(book.isSheetRightToLeft());
		assertEquals(WorkBook.SheetPageBreakPreView, book.getSheetViewType());
		book.setSheetViewType(WorkBook.SheetPageLayoutView);
		assertEquals(WorkBook.SheetPageLayoutView, book.getSheetViewType());
		book.setSheetViewType(WorkBook.SheetPageBreakPreView);
		assertEquals(WorkBook.SheetPageBreakPreView, book.getSheetViewType());
	}

	@Test
	void paletteEntryKeepsItsColour() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setPaletteEntry(10, 1, 2, 3);
		// Red, green and blue 1, 2, 3 come back as 0x010203 in the low three bytes.
		assertEquals(0x010203, book.getPaletteEntry(10) & 0xffffff);
	}

	@Test
	void formattedTextTypesAndClear() throws Exception
	{
		WorkBook book = new WorkBook();
		// 50% is parsed to 0.5 and kept with a percent format, so the formatted text is 50% again.
		book.setEntry(0, 0, "50%");
		assertEquals(WorkBook.TypeNumber, book.getType(0, 0));
		assertEquals(0.5, book.getNumber(0, 0));
		assertEquals("50%", book.getFormattedText(0, 0));
		book.clearCell(0, 0);
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 0));
	}

	@Test
	void subtotalAddsATotalRowPerGroup() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("k,v\na,1\na,2\nb,5");
		// A total row follows the a group: row 3 reads "a Total" with 1 + 2 = 3.
		book.subTotal(1, 0, 3, 1, 0, new int[] {1});
		assertEquals("a Total", book.getText(3, 0));
		assertEquals(3, book.getNumber(3, 1));
	}

	@Test
	void dataValidationStaysOnItsCell() throws Exception
	{
		WorkBook book = new WorkBook();
		DataValidation rule = book.CreateDataValidation();
		rule.setType(DataValidation.eInteger);
		rule.setOperator(DataValidation.eBetween);
		rule.setFormula1("1");
		rule.setFormula2("10");
		book.setDataValidationForCell(2, 2, rule);
		// The rule read back from C3 keeps its type and its second bound.
		assertEquals(DataValidation.eInteger, book.getValidation(2, 2).getType());
		assertEquals("10", book.getValidation(2, 2).getFormula2());
	}

	@Test
	void documentPropertiesAndVersion() throws Exception
	{
		WorkBook book = new WorkBook();
		book.getCustomDocumentProperties().add("Owner", "me");
		assertEquals("me", book.getCustomDocumentProperties().get("Owner"));
		book.setWorkBookVersion(com.selnotia.enums.FileFormat.Excel2010);
		assertEquals(com.selnotia.enums.FileFormat.Excel2010, book.getWorkBookVersion());
	}

	@Test
	void tableIsWrittenWithItsStyle() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("a,b\n1,2\n3,4");
		// The table over A1:B3 is found again from its top-left cell, and its xlsx part names both
		// the range and the style.
		Table table = book.addTable("Prices", 0, 0, 2, 1, com.selnotia.enums.TableBuiltInStyles.TableStyleMedium2);
		assertEquals(table, book.getTable(0, 0));
		String xml = part(book, "table1.xml");
		assertTrue(xml.contains("ref=\"A1:B3\"") && xml.contains("TableStyleMedium2"), xml);
	}

	@Test
	void conditionalFormatsAreKeptOnTheSheet() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 5);
		book.setSelection(0, 0, 2, 0);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.getRule().setType((short) 1);
		cf.getRule().setOperator((short) 1);
		cf.getRule().setFormula1("1", 0, 0);
		cf.getRule().setFormula2("10", 0, 0);
		// The range comes from the current selection A1:A3, as the written sqref shows.
		book.setConditionalFormats(new ConditionFormat[] {cf});
		assertEquals(1, book.getConditionalFormats().length);
		String xml = part(book, "sheet1.xml");
		// The second bound 10 is written into the sheet part as a formula element.
		assertTrue(xml.contains("<conditionalFormatting sqref=\"A1:A3\"") && xml.contains("<formula>10</formula>"), xml);
	}

	@Test
	void pivotRangeSummarisesItsSource() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("Region,Sales\nEast,1\nWest,2\nEast,4");
		book.setNumSheets(2);
		// The source is A1:B4 of sheet 0 and the pivot goes to row 0, column 0 of sheet 1, named
		// Sheet2.
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 3, 1, 1, 0, 0);
		assertEquals("Sheet2", pivot.getPivotRange().sheetName);
		assertEquals(0, pivot.getPivotRange().getArea().getFirstRow());
		// The book has only two sheets, so target sheet 5 throws.
		assertThrows(Exception.class, () -> book.addPivotRange(0, 0, 0, 3, 1, 5, 0, 0));
	}

	@Test
	void aCopiedSheetHoldsAPivotTableOfItsOwnThatIsWrittenWithIt() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("Region,Sales\nEast,1\nWest,2\nEast,4");
		book.setNumSheets(2);
		book.addPivotRange(0, 0, 0, 3, 1, 1, 0, 0);
		book.setSheet(1);
		// With sheet 1 current, the copy goes to index 2; its pivot range must name the copy, not
		// Sheet2.
		book.copySheet(2);
		book.setSheet(2);
		assertEquals(book.getSheetName(2), book.getActivePivotRange(0, 0).getPivotRange().sheetName);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		// After an .xls round trip, the pivot on each of the two sheets still names its own sheet.
		for (int sheet = 1; sheet <= 2; sheet++)
		{
			back.setSheet(sheet);
			assertEquals(back.getSheetName(sheet), back.getActivePivotRange(0, 0).getPivotRange().sheetName);
		}
	}

	@Test
	void aPivotTableReadFromXlsxIsWrittenAndReadAgain() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("Sales by region\n\nRegion,Sales\nEast,1\nWest,2\nEast,4");
		book.setNumSheets(2);
		// The source is A3:B6, the header and three rows below a title and a blank line.
		book.addPivotRange(0, 2, 0, 5, 1, 1, 0, 0);
		com.selnotia.ss.pivot.FieldSet fields = model(book).getSheetAt(1).getPivotRange(0);
		fields.addField(0, com.selnotia.ss.pivot.ItemSet.ROW);
		fields.addDataField(1, null, com.selnotia.ss.pivot.FieldSet.SUM);
		// Each pass writes the current book and replaces book with what it reads, so the second
		// pass writes a pivot table that came from xlsx.
		for (int i = 0; i < 2; i++)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			book.writeXLSX(out);
			book = new WorkBook();
			book.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		}
		book.setSheet(1);
		assertEquals("Sheet2", book.getActivePivotRange(0, 0).getPivotRange().sheetName);
		// refreshed from the same cells: East's 1 and 4 become 10 and 4
		book.setNumber(0, 3, 1, 10);
		model(book).getSheetAt(1).getPivotTable(0).refresh();
		// Row 2 of Sheet2 is expected to hold East and its sum 10 + 4 = 14.
		assertEquals("East", book.getText(1, 2, 0));
		assertEquals(14, book.getNumber(1, 2, 1));
	}

	@Test
	void aSheetCopiedFromAnotherBookTakesItsPivotTableOverACacheOfItsOwn() throws Exception
	{
		WorkBook a = new WorkBook();
		a.setCSVString("Region,Sales\nEast,1\nWest,2\nEast,4");
		// The pivot of A1:B4 goes on the same sheet at row 0, column 4, so its output fills
		// columns E and F.
		a.addPivotRange(0, 0, 0, 3, 1, 0, 0, 4);
		com.selnotia.ss.pivot.FieldSet fields = model(a).getSheetAt(0).getPivotRange(0);
		fields.addField(0, com.selnotia.ss.pivot.ItemSet.ROW);
		fields.addDataField(1, null, com.selnotia.ss.pivot.FieldSet.SUM);
		model(a).getSheetAt(0).getPivotTable(0).update();
		WorkBook b = new WorkBook();
		b.setSheetName(0, "Other");
		b.setNumSheets(2);
		// The copy takes its pivot table to sheet 1 of b.
		b.CopySheetFromBook(a, 0, 1);
		ByteArrayOutputStream xls = new ByteArrayOutputStream(), xlsx = new ByteArrayOutputStream();
		b.write(xls);
		b.writeXLSX(xlsx);
		WorkBook fromXls = new WorkBook(), fromXlsx = new WorkBook();
		fromXls.read(new ByteArrayInputStream(xls.toByteArray()));
		fromXlsx.setXMLStaxMode(false);
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		for (WorkBook back : new WorkBook[] {fromXls, fromXlsx})
		{
			model(back).getSheetAt(1).getPivotTable(0).refresh();
			// Rows 0 to 4 of columns E and F in each read-back book must read as in the source.
			for (int r = 0; r < 5; r++)
				assertEquals(a.getText(0, r, 4) + a.getText(0, r, 5), back.getText(1, r, 4) + back.getText(1, r, 5));
		}
		// West's 2 in B3 of b's copy becomes 50.
		b.setNumber(1, 2, 1, 50);
		model(b).getSheetAt(1).getPivotTable(0).refresh();
		model(a).getSheetAt(0).getPivotTable(0).update();
		// In b the sum at row 4, column 5 becomes 1 + 50 + 4 = 55, while a still gives 1 + 2 + 4 =
		// 7, so the copy refreshes from its own sheet.
		assertEquals(55, b.getNumber(1, 4, 5));
		assertEquals(7, a.getNumber(0, 4, 5));
	}

	/** the book model behind a WorkBook, whose pivot tables take their fields there */
	private static com.selnotia.ss.Workbook model(WorkBook book) throws Exception
	{
		// The private field core is read by reflection and cast to spreadsheet.Worksheet, so
		// renaming it or changing its type breaks these tests at run time, not at compile time.
		java.lang.reflect.Field core = WorkBook.class.getDeclaredField("core");
		core.setAccessible(true);
		return ((com.selnotia.spreadsheet.Worksheet) core.get(book)).getWorkbook();
	}

	@Test
	void bookProtectionIsSetWithItsPassword() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setBookProtection(true, WorkBook.bookProtectStructure, "pw");
		// With structure protection on, inserting a sheet throws.
		assertThrows(Exception.class, () -> book.insertSheets(0, 1));
	}

	@Test
	void imagePanelDrawsABookChart() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("m,u\nJan,1\nFeb,3");
		// A chart placed at 100, 10, 300, 150 and linked to the header and two months of data.
		ChartShape chart = book.addChart(100, 10, 300, 150);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Renders the chart as a 200 by 100 PNG without a sheet on screen.
		new WorkbookImagePanel(chart.getChart().getChartSource().chart, null).writeImage("png", null, out, 200, 100);
		java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(200, image.getWidth());
		int ink = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
					ink++;
		// More than 100 non-white pixels means the chart drew something.
		assertTrue(ink > 100, "ink " + ink);
	}

	@Test
	void addinFunctionIsCalledFromAFormula() throws Exception
	{
		// The instance is created only for its side effect and not kept; the test relies on it
		// making TIMESTWO usable, which then gives 21 * 2 = 42.
		new AddinFuncTest.TimesTwo();
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 21);
		book.setFormula(0, 1, "TIMESTWO(A1)");
		book.recalc();
		assertEquals(42, book.getNumber(0, 1));
	}

}
