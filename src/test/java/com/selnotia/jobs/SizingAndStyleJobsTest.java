/*
 * Checks automatic row height and column width on a new WorkBook, and a custom table style as it
 * is saved in the .xlsx styles part. It also checks the style of an empty cell where a formatted
 * row crosses a formatted column.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;
import com.selnotia.enums.TableElement;

/**
 * Automatic row heights and column widths, and a table style saved with the book, on a new WorkBook.
 */
class SizingAndStyleJobsTest
{
	@Test
	void rowHeightIsAutomaticUntilSetByHand() throws Exception
	{
		WorkBook book = new WorkBook();
		// A height set by hand switches automatic sizing off for that row until it is switched
		// back on.
		book.setRowHeight(2, 600);
		assertFalse(book.isRowHeightAutoSize(2));
		book.setRowHeightAutoSize(2, true);
		assertTrue(book.isRowHeightAutoSize(2));
	}

	@Test
	void autoSizedColumnFitsItsText() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "a rather long piece of text for one column");
		int before = book.getColWidth(0);
		// Auto size measures the text in the column, so the width must grow past the width read
		// before.
		book.setColWidthAutoSize(0, true);
		assertTrue(book.getColWidth(0) > before);
	}

	@Test
	void tableStyleIsSavedWithTheBook() throws Exception
	{
		WorkBook book = new WorkBook();
		RangeStyle header = book.getRangeStyle(0, 0, 0, 0);
		header.setFontBold(true);
		HashMap<TableElement, RangeStyle> elements = new HashMap<>();
		elements.put(TableElement.headerRow, header);
		book.CreateTableStyle("Plain", elements);
		// The header style is the first differential format, hence dxfId 0, and it holds only
		// bold.
		String styles = Parts.xlsxPart(book, "xl/styles.xml");
		assertTrue(styles.contains("<tableStyle name=\"Plain\""), styles);
		assertTrue(styles.contains("type=\"headerRow\" dxfId=\"0\""), styles);
		assertTrue(styles.contains("<dxf><font><b/></font></dxf>"), styles);
	}

	@Test
	void anEmptyCellWhereAFormattedRowCrossesAFormattedColumnHasTheirStyle() throws Exception
	{
		WorkBook book = new WorkBook();
		// 16383 and 1048575 are the last column and row of an .xlsx sheet, so this covers all of
		// row 3 and all of column D. setNumber then makes a cell in row 3 away from D3, so D3
		// stays empty but must still show the row's bold.
		RangeStyle row = book.getRangeStyle(2, 0, 2, 16383);
		row.setFontBold(true);
		book.setRangeStyle(row, 2, 0, 2, 16383);
		RangeStyle col = book.getRangeStyle(0, 3, 1048575, 3);
		col.setFontItalic(true);
		book.setRangeStyle(col, 0, 3, 1048575, 3);
		book.setNumber(2, 5, 1);
		assertTrue(book.getRangeStyle(2, 3, 2, 3).getFontBold());
	}
}
