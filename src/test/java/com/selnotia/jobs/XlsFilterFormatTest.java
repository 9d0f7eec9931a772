/*
 * Writes books as .xls and reads them back, or reads an .xls written by Apache POI, then checks
 * the autofilter range and a conditional format rule with its font, fill and border. roundTrip
 * does the write and read in memory. A book read back is inspected through its own getters, or
 * through its sheet XML saved as .xlsx by Parts.xlsxPart. POI also opens the written bytes to
 * check the name record that holds the filter range.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFSheetConditionalFormatting;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;

import com.selnotia.ConditionFormat;
import com.selnotia.WorkBook;
import com.selnotia.model.ColorRef;
import com.selnotia.spreadsheet.FormatCondition;

/**
 * The autofilter and the conditional formats of a book written as .xls and read back.
 */
class XlsFilterFormatTest
{
	/**
	 * Writes the book as .xls into memory and reads those bytes into a new WorkBook, so only what
	 * the .xls file carries comes back.
	 */
	private static WorkBook roundTrip(WorkBook book) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		return back;
	}

	@Test
	void autoFilterRangeSurvivesXls() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("fruit,n\npear,1\nfig,2");
		// The autofilter takes the current selection, A1:B3: the header and two data rows.
		book.setSelection(0, 0, 2, 1);
		book.autoFilter();
		// The book that was read back is saved as .xlsx only so that its sheet XML can be read,
		// where the filter appears as a ref attribute.
		String xml = Parts.xlsxPart(roundTrip(book), "xl/worksheets/sheet1.xml");
		assertTrue(xml.contains("<autoFilter ref=\"A1:B3\""), xml);
		// the range stands in the built-in name that other readers look for
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The original book is written again and opened with POI to check the name record
		// directly.
		book.write(out);
		try (HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
			assertEquals("_FilterDatabase", poi.getAllNames().get(0).getNameName());
			assertEquals("Sheet1!$A$1:$B$3", poi.getAllNames().get(0).getRefersToFormula());
		}
	}

	@Test
	void conditionalFormatSurvivesXls() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 5);
		book.setSelection(0, 0, 2, 0);
		ConditionFormat cf = book.CreateConditionFormat();
		FormatCondition rule = cf.getRule();
		rule.setType((short) 1);
		rule.setOperator((short) 1);
		// The formulas are given relative to A1, row 0 and column 0; the absolute $B$1+10 must
		// come back unchanged.
		rule.setFormula1("1", 0, 0);
		rule.setFormula2("$B$1+10", 0, 0);
		// Every attribute is set together with its Modified flag, and the checks after the read go
		// through the matching has methods.
		rule.setFontModified(true);
		rule.setBold(true);
		rule.setBoldModified(true);
		rule.setFontStyleModified(true);
		rule.setFontColor(new ColorRef(10));
		rule.setFontColorModified(true);
		rule.setFillModified(true);
		rule.setPattern((byte) 1);
		rule.setPatternModified(true);
		rule.setForeground(new ColorRef(13));
		rule.setForegroundModified(true);
		rule.setBorderModified(true);
		// Only the bottom border is given, so the rule read back must have a bottom border and no
		// top border.
		rule.getBorder().bottomStyle = 2;
		rule.getBorder().bottomColor = new ColorRef(12);
		rule.setBottomBorderModified(true);
		book.setConditionalFormats(new ConditionFormat[] {cf});

		WorkBook back = roundTrip(book);
		// Conditional formats are reported for the current selection, so A1:A3 is selected again
		// on the book that was read back.
		back.setSelection(0, 0, 2, 0);
		ConditionFormat[] read = back.getConditionalFormats();
		assertEquals(1, read.length);
		FormatCondition r = read[0].getRule();
		assertEquals(1, r.getType());
		assertEquals(1, r.getOperator());
		assertEquals("1", r.formula1Text(0, 0));
		assertEquals("$B$1+10", r.formula2Text(0, 0));
		assertTrue(r.hasBold() && r.isBold());
		assertEquals(10, r.getFontColor().getIndex());
		assertTrue(r.hasPattern() && r.hasPatternColor());
		assertEquals(1, r.getPattern());
		assertEquals(13, r.getPatternColor().getIndex());
		assertTrue(r.hasBottomBorder() && !r.hasTopBorder());
		assertEquals(2, r.getBorder().bottomStyle);
		assertEquals(12, r.getBorder().bottomColor.getIndex());
	}

	@Test
	void filterAndRuleOfAnotherWriterAreRead() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (HSSFWorkbook poi = new HSSFWorkbook()) {
			HSSFSheet sheet = poi.createSheet("Data");
			for (int r = 0; r < 4; r++)
				sheet.createRow(r).createCell(0).setCellValue(r);
			// POI writes a filter on A1:B4 and a rule on A2:A4 that gives bold, red text and a
			// yellow fill to values greater than 2.
			sheet.setAutoFilter(new CellRangeAddress(0, 3, 0, 1));
			HSSFSheetConditionalFormatting formats = sheet.getSheetConditionalFormatting();
			HSSFConditionalFormattingRule rule = formats.createConditionalFormattingRule(ComparisonOperator.GT, "2");
			// POI's setFontStyle takes italic first and bold second, so this asks for bold only.
			rule.createFontFormatting().setFontStyle(false, true);
			rule.getFontFormatting().setFontColorIndex(IndexedColors.RED.getIndex());
			rule.createPatternFormatting().setFillBackgroundColor(IndexedColors.YELLOW.getIndex());
			formats.addConditionalFormatting(new CellRangeAddress[] {new CellRangeAddress(1, 3, 0, 0)}, rule);
			poi.write(out);
		}
		WorkBook book = new WorkBook();
		book.read(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(Parts.xlsxPart(book, "xl/worksheets/sheet1.xml").contains("<autoFilter ref=\"A1:B4\""));
		// The selection must match the rule's range, A2:A4, and formula1Text is read relative to
		// its first cell, row 1 and column 0.
		book.setSelection(1, 0, 3, 0);
		FormatCondition r = book.getConditionalFormats()[0].getRule();
		assertEquals(5, r.getOperator()); // greater than
		assertEquals("2", r.formula1Text(1, 0));
		assertTrue(r.hasBold() && r.isBold() && !r.hasUnderline());
		assertEquals(IndexedColors.RED.getIndex(), r.getFontColor().getIndex());
		// a conditional fill keeps its colour in the background field, the colour of the pattern here
		assertEquals(IndexedColors.YELLOW.getIndex(), r.getPatternColor().getIndex());
	}
}
