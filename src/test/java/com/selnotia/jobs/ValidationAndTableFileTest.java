/*
 * Writes data validations and a table's custom style through WorkBook, then checks the files two
 * ways. Apache POI opens the written .xlsx or .xls and reads the stored attributes, and a fresh
 * WorkBook reads the file back. bookWithValidations sets the selection before each
 * setDataValidation. assertListBack then reads both validations from cells in row 2 inside their
 * ranges. The table tests round-trip a custom style name, and a calculated column beside an
 * inserted totals-row formula.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.selnotia.DataValidation;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.enums.TableElement;
import com.selnotia.spreadsheet.SmartTable;

/**
 * Data validations and a table's custom style written to .xlsx and .xls files, read back by the book
 * and by Apache POI.
 */
class ValidationAndTableFileTest
{
	/** A list on A1:A4 with its texts and flags, and a custom formula on C1:C4. */
	private static WorkBook bookWithValidations(boolean allowBlank, boolean showInput, boolean showError, boolean dropDown)
		throws Exception
	{
		WorkBook book = new WorkBook();
		DataValidation list = book.CreateDataValidation();
		// The list itself is the quoted, comma-separated text in formula 1.
		list.setType(DataValidation.eUser);
		list.setFormula1("\"Red,Green,Blue\"");
		list.setErrorStyle(DataValidation.eWarning);
		list.setPromtBoxTitle("Pick");
		list.setPromtBoxText("A colour");
		list.setErrorBoxTitle("Wrong");
		list.setErrorBoxText("Not a colour");
		list.setAllowBlank(allowBlank);
		list.setShowInputMessage(showInput);
		list.setShowErrorMessage(showError);
		list.setShowDropDown(dropDown);
		// Rows 0 to 3 of column 0 are A1:A4; the selection is set just before the validation that
		// is to cover it.
		book.setSelection(0, 0, 3, 0);
		book.setDataValidation(list);
		DataValidation custom = book.CreateDataValidation();
		custom.setType(DataValidation.eFormula);
		custom.setFormula1("LEN(C1)<5");
		// Column 2, rows 0 to 3, is C1:C4 for the custom formula.
		book.setSelection(0, 2, 3, 2);
		book.setDataValidation(custom);
		return book;
	}

	private static void assertListBack(WorkBook back, boolean allowBlank, boolean showInput, boolean showError, boolean dropDown)
	{
		// A3 lies inside the list range and C3 inside the custom range.
		DataValidation l = back.getValidation(2, 0);
		assertEquals(DataValidation.eWarning, l.getErrorStyle());
		// The four texts, and then the four flags, are joined into one string each, so a mismatch
		// shows every value at once.
		assertEquals("Pick A colour Wrong Not a colour",
			l.getPromtBoxTitle() + " " + l.getPromtBoxText() + " " + l.getErrorBoxTitle() + " " + l.getErrorBoxText());
		assertEquals(allowBlank + " " + showInput + " " + showError + " " + dropDown,
			l.isAllowBlank() + " " + l.isShowInputMessage() + " " + l.isShowErrorMessage() + " " + l.isShowDropDown());
		assertEquals("\"Red,Green,Blue\"", l.getFormula1());
		assertEquals("LEN(C1)<5", back.getValidation(2, 2).getFormula1());
	}

	@Test
	void xlsxKeepsValidationTextsFlagsAndFormula() throws Exception
	{
		WorkBook book = bookWithValidations(false, true, true, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);

		try (XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())))
		{
			XSSFSheet sheet = poi.getSheetAt(0);
			// Of the sheet's validations, the one whose first region starts at column 0 is the
			// list; the custom one is found further down by its formula text.
			XSSFDataValidation list = (XSSFDataValidation) sheet.getDataValidations().stream()
				.filter(d -> d.getRegions().getCellRangeAddress(0).getFirstColumn() == 0).findFirst().get();
			assertEquals("Pick A colour Wrong Not a colour", list.getPromptBoxTitle() + " " + list.getPromptBoxText() + " "
				+ list.getErrorBoxTitle() + " " + list.getErrorBoxText());
			// These match allowBlank false, showInput true and showError true as passed to
			// bookWithValidations.
			assertFalse(list.getEmptyCellAllowed());
			assertTrue(list.getShowPromptBox());
			assertTrue(list.getShowErrorBox());
			assertTrue(sheet.getDataValidations().stream()
				.anyMatch(d -> "LEN(C1)<5".equals(d.getValidationConstraint().getFormula1())));
		}
		// showDropDown="1" hides the arrow (POI's getSuppressDropDownArrow reads it the other way round)
		assertTrue(Parts.xlsxPart(book, "xl/worksheets/sheet1.xml").contains("showDropDown=\"1\""));
		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertListBack(back, false, true, true, false);
	}

	@Test
	void xlsKeepsErrorStyleFlagsAndExplicitList() throws Exception
	{
		// Here the input message is off, so POI must read the prompt flag as false.
		WorkBook book = bookWithValidations(false, false, true, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);

		try (HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())))
		{
			HSSFDataValidation list = (HSSFDataValidation) poi.getSheetAt(0).getDataValidations().stream()
				.filter(d -> d.getRegions().getCellRangeAddress(0).getFirstColumn() == 0).findFirst().get();
			assertEquals(DataValidation.eWarning, list.getErrorStyle());
			assertFalse(list.getEmptyCellAllowed());
			assertFalse(list.getShowPromptBox());
			assertTrue(list.getShowErrorBox());
			// dropDown false shows up in POI as getSuppressDropDownArrow true.
			assertTrue(list.getSuppressDropDownArrow());
			// The quoted list is stored so that POI splits it into its three values.
			assertArrayEquals(new String[] { "Red", "Green", "Blue" }, list.getValidationConstraint().getExplicitListValues());
		}
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		assertListBack(back, false, false, true, false);
	}

	@Test
	void customTableStyleSurvivesXlsx() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Name");
		book.setText(0, 1, "Count");
		book.setNumber(1, 1, 3);
		// A1's style with a bold font becomes the header-row element of the custom style Mine.
		RangeStyle header = book.getRangeStyle(0, 0, 0, 0);
		header.setFontBold(true);
		HashMap<TableElement, RangeStyle> elements = new HashMap<>();
		elements.put(TableElement.headerRow, header);
		book.CreateTableStyle("Mine", elements);
		SmartTable table = (SmartTable) book.addTable("Stock", 0, 0, 1, 1, TableBuiltInStyles.TableStyleLight1);
		// Replacing the built-in style with Mine must report success.
		assertTrue(table.setTableCustomStyle("Mine"));
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		book.writeXLSX(first);

		WorkBook back = new WorkBook();
		// Read back, the table names Mine; writing that book again and opening it in POI checks
		// the style survives a second write.
		back.readXLSX(new ByteArrayInputStream(first.toByteArray()));
		assertEquals("Mine", ((SmartTable) back.getTable(0, 0)).getCustomStyle().getStyleName());
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		back.writeXLSX(second);
		try (XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(second.toByteArray())))
		{
			assertEquals("Mine", poi.getSheetAt(0).getTables().get(0).getStyleName());
		}
	}

	@Test
	void xlsxTableColumnKeepsItsCalculatedFormulaBesideATotalsRowFormula() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Count");
		book.setNumber(1, 0, 3);
		// A table over A1:A2 with a Count header and one value; the calculated column becomes
		// column index 1, in B.
		SmartTable table = (SmartTable) book.addTable("Stock", 0, 0, 1, 0, TableBuiltInStyles.TableStyleLight1);
		table.addCalculatedColumn("Twice", "A2*2");
		// The written table part is edited to add a totals-row formula right after the calculated
		// formula, in the same column.
		byte[] file = Parts.xlsxWith(book, "xl/tables/table1.xml",
				x -> x.replace("</calculatedColumnFormula>", "</calculatedColumnFormula><totalsRowFormula>SUM(B2)</totalsRowFormula>"));

		WorkBook back = new WorkBook();
		back.readXLSX(new ByteArrayInputStream(file));
		// Reading back must keep A2*2 as the calculated formula, not replace it with the
		// totals-row formula.
		assertEquals("A2*2", ((SmartTable) back.getTable(0, 0)).getColumns().get(1).getCalculatedFormula());
	}
}
