/*
 * Validates cell-block corners before use, throwing InvalidArgumentException when one is negative,
 * reversed or past the last row or column.
 */
package com.selnotia.ss;

import com.selnotia.util.InvalidArgumentException;

/**
 * Checks that a block of cells lies on a sheet: rows 0 to 1073741823, columns 0 to 32767, first
 * before last.
 */
final class RangeChecker
{
	static final int LAST_ROW = 1073741823;
	static final int LAST_COL = 32767;

	private RangeChecker()
	{
	}

	static void check(int row1, int col1, int row2, int col2) throws InvalidArgumentException
	{
		// A single cell such as (0,0,0,0) passes; (0,0,0,32768) fails.
		if (row1 < 0 || col1 < 0 || row2 < row1 || col2 < col1 || row2 > LAST_ROW || col2 > LAST_COL)
			throw new InvalidArgumentException("InvalidArgument");
	}
}
