/*
 * Fills a header row (Name, Amount) and five data rows, sets the sheet's filter range to rows 0 to
 * 5 and columns 0 to 1, and sets criteria on the range's FilterColumns. Calling apply hides the
 * rejected rows, isFiltering reports an active filter, and showAllData ends it. The last test
 * writes the book through SheetBiffWriter and reloads it with BookLoader to check the criteria
 * survive.
 */
package com.selnotia.ss.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.io.StreamInput;
import com.selnotia.ss.BookLoader;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

/**
 * The sheet's autofilter as WorksheetImpl holds it (getFilterModel): rows below the header that a
 * column rejects are hidden, and while it filters the rows it hid cannot be unhidden.
 */
class AutoFilterTest
{
	private WorksheetImpl sheet;
	private AutoFilter filter;

	@BeforeEach
	void setUp() throws Exception
	{
		Workbook book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		sheet = book.getSheetAt(0);
		sheet.setText(0, 0, "Name");
		sheet.setText(0, 1, "Amount");
		// Rows 1 to 5 hold apple 5, banana 12, avocado 7, cherry 30 and a blank name with 1.
		String[] names = { "apple", "banana", "avocado", "cherry", null };
		double[] amounts = { 5, 12, 7, 30, 1 };
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null)
				sheet.setText(i + 1, 0, names[i]);
			sheet.setNumber(i + 1, 1, amounts[i]);
		}
		filter = sheet.getFilterModel();
		filter.setRange(new CellRange(0, 0, 5, 1));
	}

	@Test
	void customComparisonsHideTheRowsTheyReject() throws Exception
	{
		// The final true joins the two conditions with AND, so only amounts from 5 up to but not
		// including 20 stay: 5, 12 and 7.
		filter.getColumn(1).setCustomFilter(FilterColumn.GREATER_EQUAL, FilterColumn.LESS, "5", "20", true);
		filter.apply();
		assertFalse(sheet.isRowHidden(0)); // the header stays
		assertFalse(sheet.isRowHidden(1)); // 5
		assertFalse(sheet.isRowHidden(2)); // 12
		assertFalse(sheet.isRowHidden(3)); // 7
		assertTrue(sheet.isRowHidden(4)); // 30
		assertTrue(sheet.isRowHidden(5)); // 1
		assertTrue(sheet.isFiltering());
	}

	@Test
	void wildcardsAndBlanksInValueAndTextCriteria() throws Exception
	{
		// "a*" keeps apple and avocado. Banana, cherry and the blank row are hidden.
		filter.getColumn(0).setCustomFilter(FilterColumn.EQUAL, FilterColumn.NONE, "a*", null, false);
		filter.apply();
		assertFalse(sheet.isRowHidden(1));
		assertTrue(sheet.isRowHidden(2));
		assertFalse(sheet.isRowHidden(3));
		assertTrue(sheet.isRowHidden(5));

		filter.getColumn(0).clear();
		filter.getColumn(0).addValues(null, "CHERRY"); // a first null: the blank cells
		filter.apply();
		// The value "CHERRY" matches cherry regardless of case and the null matches the blank row,
		// so apple is hidden.
		assertTrue(sheet.isRowHidden(1));
		assertFalse(sheet.isRowHidden(4));
		assertFalse(sheet.isRowHidden(5));
	}

	@Test
	void topItemsAndPercent() throws Exception
	{
		// The top 2 items by count, not percent, keep 30 and 12 and hide 5.
		filter.getColumn(1).setTop10(null, true, false, 2);
		filter.apply();
		assertTrue(sheet.isRowHidden(1));
		assertFalse(sheet.isRowHidden(2)); // 12
		assertFalse(sheet.isRowHidden(4)); // 30
		filter.getColumn(1).setTop10(null, false, true, 40); // bottom 40% of 5 items = 2
		filter.apply();
		assertFalse(sheet.isRowHidden(1)); // 5
		assertFalse(sheet.isRowHidden(5)); // 1
		assertTrue(sheet.isRowHidden(3)); // 7
	}

	@Test
	void filteredRowsStayHiddenUntilShowAll() throws Exception
	{
		filter.getColumn(1).setCustomFilter(FilterColumn.GREATER, FilterColumn.NONE, "10", null, true);
		filter.apply();
		// Row 1 (amount 5) was hidden by the filter, so the attempt to unhide it is refused while
		// the filter is active.
		sheet.setRowHidden(1, 1, false);
		assertTrue(sheet.isRowHidden(1));
		sheet.showAllData();
		assertFalse(sheet.isRowHidden(1));
		assertFalse(sheet.isFiltering());
	}

	@Test
	void criteriaSurviveAnXlsFile() throws Exception
	{
		// Widening the range to column 2 gives a third FilterColumn, which holds values even
		// though the column has no cells.
		filter.setRange(new CellRange(0, 0, 5, 2));
		filter.getColumn(0).setCustomFilter(FilterColumn.EQUAL, FilterColumn.NOT_EQUAL, "a*", "apple", true);
		filter.getColumn(1).setTop10(null, true, false, 2);
		filter.getColumn(2).addValues(null, "x");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompoundStorage storage = new CompoundStorage(out);
		StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
		// The book is written through the same storage sequence as the writer tests, with the
		// storage closed before its bytes are read.
		SheetBiffWriter writer = new SheetBiffWriter(sheet.getBook(), storage, stream, true, true, null, (short) 0);
		writer.process();
		writer.dispose();
		stream.close();
		storage.close();
		Workbook book = new Workbook();
		new BookLoader(book, new StreamInput(new ByteArrayInputStream(out.toByteArray())), null).load();

		AutoFilter back = book.getSheetAt(0).getFilterModel();
		assertEquals(new CellRange(0, 0, 5, 2), back.getRange());
		FilterColumn text = back.getColumn(0);
		assertTrue(text.isAnd());
		assertEquals(FilterColumn.NOT_EQUAL, text.getOperator(1));
		assertEquals("a*", text.getOperand(0));
		assertEquals("apple", text.getOperand(1));
		FilterColumn top = back.getColumn(1);
		assertTrue(top.isTop10() && top.isTop() && !top.isPercent());
		assertEquals(2, top.getCount());
		// getLimit computes the threshold from the loaded cells: the top 2 of 5, 12, 7, 30 and 1
		// are 30 and 12, so the limit is 12.
		assertEquals(12, back.getLimit(top)); // the second largest amount
		FilterColumn values = back.getColumn(2);
		assertEquals(2, values.getValueCount());
		assertNull(values.getValue(0));
		assertEquals("x", values.getValue(1));
	}
}
