/*
 * Supports copying a sheet model and checking cell coordinates. The copy helpers decide for each
 * element whether to remap, clone or share it, so a copy points at its own sheet and values. The
 * checks throw InvalidArgumentException with a message key, and the append helpers write A1
 * references through CellAddress.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.Color2;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.SharedConst;

/**
 * Copies the shared objects and arrays a sheet model refers to, and checks the cell coordinates
 * handed to a sheet.
 */
public final class ObjectCopier
{
	private ObjectCopier()
	{
	}

	/**
	 * The counterpart of a shared object in a copy: a sheet maps to the target sheet when the copy
	 * goes from it to another sheet; any other shared object is kept, being shared by the copy.
	 */
	public static SharedConst copy(SharedConst value, CopyContext ctx)
	{
		// Only a sheet-level copy context knows the source and target sheets; with the general
		// context the value is returned unchanged.
		if (value instanceof WorksheetImpl && ctx instanceof com.selnotia.ss.CopyContext) {
			com.selnotia.ss.CopyContext sheetCtx = (com.selnotia.ss.CopyContext) ctx;
			// The match is by identity: only the exact source sheet is swapped, and any other
			// sheet stays as it is.
			if (sheetCtx.hasTargetSheet() && sheetCtx.getSourceSheet() == value)
				return (SharedConst) (Object) sheetCtx.getTargetSheet();
		}
		return value;
	}

	/** A copy of the array of the same type; elements that are values of their own are cloned in the context. */
	public static Object[] copyArray(Object[] src, CopyContext ctx)
	{
		if (src == null)
			return null;
		// copyOf keeps the runtime array type, so a String[] comes back as a String[], and every
		// element starts as a shared reference.
		Object[] copy = java.util.Arrays.copyOf(src, src.length);
		// Const values that are not SharedConst are cloned in the context; shared values, other
		// objects and nulls stay as the same references.
		for (int i = 0; i < copy.length; i++)
			if (copy[i] instanceof Const && !(copy[i] instanceof SharedConst))
				copy[i] = ((Const) copy[i]).clone(ctx);
		return copy;
	}

	/** Copies of the colors, so the copy can change them without touching the originals. */
	public static Color2[] copyColors(Color2[] src)
	{
		if (src == null)
			return null;
		Color2[] copy = new Color2[src.length];
		for (int i = 0; i < src.length; i++)
			copy[i] = Color2.copyOf(src[i]);
		return copy;
	}

	public static void checkRow(int row) throws InvalidArgumentException
	{
		// The upper bound is 1073741823, which is 0x3FFFFFFF, so the end-of-sheet marker that
		// checkRange allows also passes here.
		if (row < 0 || row > 1073741823)
			throw new InvalidArgumentException("eBadRow");
	}

	public static void checkCol(int col) throws InvalidArgumentException
	{
		if (col < 0 || col > CellRange.MAX_COL)
			throw new InvalidArgumentException("eBadColumn");
	}

	public static void checkCell(int row, int col) throws InvalidArgumentException
	{
		// The row is checked first, so when both the row and the column are bad the error key is
		// eBadRow.
		checkRow(row);
		checkCol(col);
	}

	/**
	 * Checks each corner of an area lies on a sheet; the last row may be 0x3FFFFFFF and the last
	 * column 0x7FFF, which run the area to the end of the sheet.
	 */
	public static void checkRange(int row1, int col1, int row2, int col2) throws InvalidArgumentException
	{
		checkCell(row1, col1);
		// Only these exact marker values skip the check; every other last row or column goes
		// through the normal bounds check.
		if (row2 != 0x3FFFFFFF)
			checkRow(row2);
		if (col2 != 0x7FFF)
			checkCol(col2);
	}

	/**
	 * Appends the A1 reference of an area, with '$' before each absolute row and column; a single
	 * cell is written as one address unless bothCorners is set: (0, 0, 2, 1, ...) gives "A1:B3".
	 */
	public static void appendRange(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1,
			boolean absRow2, boolean absCol2, boolean bothCorners, com.selnotia.util.CharBuffer buf)
	{
		com.selnotia.ss.CellAddress.append(row1, col1, absRow1, absCol1, buf);
		// A single cell such as (4, 2, 4, 2) with bothCorners false writes just "C5"; with
		// bothCorners true it writes "C5:C5".
		if (bothCorners || row1 != row2 || col1 != col2)
		{
			buf.append(':');
			com.selnotia.ss.CellAddress.append(row2, col2, absRow2, absCol2, buf);
		}
	}

	/** Checks both rows lie on a sheet, the first not after the last. */
	public static void checkRows(int row1, int row2) throws InvalidArgumentException
	{
		checkRow(row1);
		checkRow(row2);
		// Equal rows pass, and an out-of-range row fails with eBadRow before the order is
		// compared.
		if (row1 > row2)
			throw new InvalidArgumentException("InvalidArgument");
	}

	/** Checks both columns lie on a sheet, the first not after the last. */
	public static void checkCol(int col1, int col2) throws InvalidArgumentException
	{
		checkCol(col1);
		checkCol(col2);
		if (col1 > col2)
			throw new InvalidArgumentException("InvalidArgument");
	}

	/** Checks a shift direction: horizontal, vertical, whole rows or whole columns (1 to 4). */
	public static void checkStyle(short direction) throws InvalidArgumentException
	{
		if (direction < 1 || direction > 4)
			throw new InvalidArgumentException("InvalidArgument");
	}

	/** Checks a tab or scroll bar setting: off, on (bottom) or automatic (top), 0 to 2. */
	public static void checkShort(short setting) throws InvalidArgumentException
	{
		if (setting < 0 || setting > 2)
			throw new InvalidArgumentException("InvalidArgument");
	}

	/** Checks an outline level, 0 to 7. */
	public static void checkOutline(int level, boolean collapse) throws InvalidArgumentException
	{
		if (level < 0 || level > 7)
			throw new InvalidArgumentException("InvalidArgument");
	}

	/** Appends the A1 reference of a cell, with '$' before an absolute row or column. */
	public static void appendCell(int row, int col, boolean absRow, boolean absCol, com.selnotia.util.CharBuffer out)
	{
		// Gives the same output as appendRange for a single cell without bothCorners.
		com.selnotia.ss.CellAddress.append(row, col, absRow, absCol, out);
	}
}
