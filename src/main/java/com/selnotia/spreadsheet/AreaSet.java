/*
 * Gives access to areas by position, plus a cell membership test.
 */
package com.selnotia.spreadsheet;

/**
 * A set of rectangular cell areas on one sheet.
 */
public interface AreaSet
{
	int size();

	RowTarget getRangeAt(int index);

	boolean containsCell(int row, int col);
}
