/*
 * Finds a table by its numeric index by scanning each sheet's table list in order. It also maps
 * the parts and single column of a stored reference onto cells through TableIndex.blockOf. release
 * drops the book, after which findTable would throw a NullPointerException.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SmartTable;
import com.selnotia.spreadsheet.StyleSheetLoader;

/**
 * Finds the tables of a book by their index, as formulas of a binary file refer to them, and the
 * block of cells a stored table reference stands for.
 */
public class TableLookup
{
	private Workbook book;

	public TableLookup(Workbook book)
	{
		this.book = book;
	}

	/** The table with that index on any sheet of the book, null when there is none. */
	public SmartTable findTable(int id)
	{
		for (int i = 0; i < book.getSheetCount(); i++) {
			StyleSheetLoader tables = book.getSheetAt(i).getTableList();
			for (int j = 0; j < tables.count(); j++) {
				SmartTable table = tables.getStyle(j);
				if (table.getIndex() == id)
					return table;
			}
		}
		return null;
	}

	/**
	 * The cells of the parts items (TableIndex.HEADERS, DATA, TOTALS, THIS_ROW) of the table, in
	 * one column counted from the table's first column, or in all columns when column is
	 * negative; row is the row of the formula's cell. Empty when the table has no such part.
	 */
	public CellRange resolveRange(SmartTable table, int items, int column, int row)
	{
		int last = TableIndex.columnCount(table) - 1;
		// A column past the table's last one gives an empty range; for a four-column table, column
		// 5 gives an empty range and -1 spans columns 0 to 3.
		if (column > last)
			return new CellRange();
		return column < 0 ? TableIndex.blockOf(table, items, 0, last, row) : TableIndex.blockOf(table, items, column, column, row);
	}

	/** Lets go of the book once the formula has been read. */
	public void release()
	{
		book = null;
	}
}
