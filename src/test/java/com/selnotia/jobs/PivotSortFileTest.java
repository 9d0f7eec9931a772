/*
 * Builds a pivot table on sheet 1 from a three-row CSV on sheet 0 and sorts its row field
 * descending by the sum of Sales. The book is written as xls or xlsx and read into a new book. The
 * read pivot table is refreshed and the order of its rows is checked.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnotia.WorkBook;
import com.selnotia.ss.pivot.FieldSet;
import com.selnotia.ss.pivot.ItemSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** A pivot table's row field sorted by a data field keeps that sort through an xls or xlsx file and a refresh. */
class PivotSortFileTest
{
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void aRowFieldSortedByItsDataFieldStaysSortedByValue(boolean xlsx) throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("Region,Sales\nEast,5\nWest,1\nNorth,3");
		book.setNumSheets(2);
		book.addPivotRange(0, 0, 0, 3, 1, 1, 0, 0);
		FieldSet fields = Parts.model(book).getSheetAt(1).getPivotRange(0);
		ItemSet region = fields.addField(0, ItemSet.ROW);
		fields.addDataField(1, null, FieldSet.SUM);
		// Descending by the data field orders the sums 5, 3, 1 as East, North, West. A descending
		// sort by label would give West, North, East, so the expected text tells the two apart.
		region.setOrder(ItemSet.ORDER_DESCENDING);
		region.setSortField(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (xlsx)
			book.writeXLSX(out);
		else
			book.write(out);
		WorkBook back = new WorkBook();
		if (xlsx)
			back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		else
			back.read(new ByteArrayInputStream(out.toByteArray()));
		Parts.model(back).getSheetAt(1).getPivotTable(0).refresh();
		String rows = "";
		// After refresh, rows 2 to 4 of sheet 1 hold the items. The label and sum of each are
		// joined, so one assertion checks the whole order.
		for (int r = 2; r <= 4; r++)
			rows += back.getText(1, r, 0) + back.getText(1, r, 1) + " ";
		assertEquals("East5 North3 West1 ", rows);
	}
}
