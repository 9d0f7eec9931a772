/*
 * Stores a block as four ints and offers several aliases for the same corners, plus operations
 * that test and combine ranges. Tests such as contains, covers and intersects compare inclusive
 * bounds. intersect, union, offset and the reverse methods change this object in place, while
 * subtract returns new ranges. The fields are package-visible, so classes in com.selnotia.ss can
 * read and write them directly.
 */
package com.selnotia.ss;

/**
 * A rectangular block of cells given by its first and last row and column, both ends inclusive.
 * A range whose last row or column lies before its first is empty.
 */
public class CellRange
{
	/** Last row index of a sheet. */
	public static final int MAX_ROW = 1048575;
	/** Last column index of a sheet. */
	public static final int MAX_COL = 16383;

	int row1, col1, row2, col2;

	/**
	 * row1 and col1 stay 0 while the last row and column are -1, so the new range is empty and
	 * getRowCount and getColCount both return 0.
	 */
	public CellRange()
	{
		row2 = -1;
		col2 = -1;
	}

	public CellRange(int row, int col)
	{
		this(row, col, row, col);
	}

	public CellRange(int row1, int col1, int row2, int col2)
	{
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public CellRange(CellRange other)
	{
		set(other);
	}

	public final void set(int row1, int col1, int row2, int col2)
	{
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public void setBounds(int row1, int col1, int row2, int col2)
	{
		set(row1, col1, row2, col2);
	}

	public final void set(CellRange other)
	{
		set(other.row1, other.col1, other.row2, other.col2);
	}

	public final void copyFrom(CellRange other)
	{
		set(other);
	}

	public final void setCell(int row, int col)
	{
		set(row, col, row, col);
	}

	public final void setRows(int first, int last)
	{
		row1 = first;
		row2 = last;
	}

	public final void setCols(int first, int last)
	{
		col1 = first;
		col2 = last;
	}

	public final int getFirstRow() { return row1; }
	public final int getLastRow() { return row2; }
	public final int getFirstCol() { return col1; }
	public final int getLastCol() { return col2; }

	public final int getRow1() { return row1; }
	public final int getRow2() { return row2; }
	public final int getCol1() { return col1; }
	public final int getCol2() { return col2; }

	public final int firstRow() { return row1; }
	public final int lastRow() { return row2; }
	public final int firstCol() { return col1; }
	public final int lastCol() { return col2; }

	public final int getFirstColumn() { return col1; }
	public final int getLastColumn() { return col2; }

	public final int getTop() { return row1; }
	public final int getBottom() { return row2; }
	public final int getLeft() { return col1; }
	public final int getRight() { return col2; }

	/** Last row in use, as filled in by a sheet's getUsedBounds; -1 when none. */
	public final int getMaxRow() { return row2; }
	public final int getMaxCol() { return col2; }

	public final void setFirstRow(int row) { row1 = row; }
	public final void setLastRow(int row) { row2 = row; }
	public final void setFirstCol(int col) { col1 = col; }
	public final void setLastCol(int col) { col2 = col; }
	public final void setRow1(int row) { row1 = row; }
	public final void setRow2(int row) { row2 = row; }
	public final void setCol1(int col) { col1 = col; }
	public final void setCol2(int col) { col2 = col; }
	public final void setFirstColumn(int col) { col1 = col; }
	public final void setLastColumn(int col) { col2 = col; }

	public final int getRowCount()
	{
		// Emptiness is not checked: (0, -1) gives 0, and a range flipped by reverseRows gives a
		// negative count.
		return row2 - row1 + 1;
	}

	public final int getColCount()
	{
		return col2 - col1 + 1;
	}

	public final int getColumnCount()
	{
		return getColCount();
	}

	public final boolean isEmpty()
	{
		return row2 < row1 || col2 < col1;
	}

	/** Empty, or starting before the first row or column, as the used area of an empty sheet does. */
	public final boolean isInvalid()
	{
		return isEmpty() || row1 < 0 || col1 < 0;
	}

	public final boolean isSingleCell()
	{
		return row1 == row2 && col1 == col2;
	}

	public final boolean isSingleRow()
	{
		return row1 == row2;
	}

	/** Whether the range spans every column, so that it is made of whole rows. */
	public final boolean isAllColumns()
	{
		// Uses <= 0 and >= MAX_COL so that bounds reaching past the sheet still count as every
		// column.
		return col1 <= 0 && col2 >= MAX_COL;
	}

	/** Whether the range spans every row, so that it is made of whole columns. */
	public final boolean isAllRows()
	{
		return row1 <= 0 && row2 >= MAX_ROW;
	}

	public final boolean isEntireRows() { return isAllColumns(); }
	public final boolean isFullRows() { return isAllColumns(); }
	public final boolean isEntireColumns() { return isAllRows(); }
	public final boolean isFullColumns() { return isAllRows(); }

	/** Whether this range is whole rows, the flag a clear takes to delete rows rather than cells. */
	public final boolean kind()
	{
		return isAllColumns();
	}

	public final boolean contains(int row, int col)
	{
		return row >= row1 && row <= row2 && col >= col1 && col <= col2;
	}

	/** Whether this range holds the whole block from (r1, c1) to (r2, c2). */
	public final boolean covers(int r1, int c1, int r2, int c2)
	{
		return r1 >= row1 && r2 <= row2 && c1 >= col1 && c2 <= col2;
	}

	public final boolean covers(CellRange other)
	{
		return covers(other.row1, other.col1, other.row2, other.col2);
	}

	/** Whether this range lies inside the block from (r1, c1) to (r2, c2). */
	public final boolean isWithin(int r1, int c1, int r2, int c2)
	{
		return row1 >= r1 && row2 <= r2 && col1 >= c1 && col2 <= c2;
	}

	public final boolean intersects(int r1, int c1, int r2, int c2)
	{
		// Two inclusive intervals meet when each starts no later than the other ends; for example,
		// rows 2..5 and 5..8 meet at row 5.
		return r1 <= row2 && r2 >= row1 && c1 <= col2 && c2 >= col1;
	}

	public final boolean intersects(CellRange other)
	{
		return intersects(other.row1, other.col1, other.row2, other.col2);
	}

	/** Cuts this range down to its overlap with <code>other</code>; false, and unchanged, when they do not meet. */
	public final boolean intersect(CellRange other)
	{
		if (!intersects(other))
			return false;
		set(Math.max(row1, other.row1), Math.max(col1, other.col1), Math.min(row2, other.row2), Math.min(col2, other.col2));
		return true;
	}

	/** Widens this range to take in the block from (r1, c1) to (r2, c2). */
	public final void union(int r1, int c1, int r2, int c2)
	{
		// Each corner only moves outward, so the current block is always kept; a range made by new
		// CellRange() keeps its corner (0, 0) in the result.
		row1 = Math.min(row1, r1);
		col1 = Math.min(col1, c1);
		row2 = Math.max(row2, r2);
		col2 = Math.max(col2, c2);
	}

	public final boolean equalsRange(CellRange other)
	{
		return other != null && row1 == other.row1 && col1 == other.col1 && row2 == other.row2 && col2 == other.col2;
	}

	public final void offset(int rows, int cols)
	{
		// Bounds are not checked, so an offset can move the range below 0 or past MAX_ROW and
		// MAX_COL.
		row1 += rows;
		row2 += rows;
		col1 += cols;
		col2 += cols;
	}

	/** Swaps the first and last column, for a walk from right to left. */
	public final void reverseCols()
	{
		int c = col1;
		col1 = col2;
		col2 = c;
	}

	/** Swaps the first and last row, for a walk from bottom to top. */
	public final void reverseRows()
	{
		int r = row1;
		row1 = row2;
		row2 = r;
	}

	/** Puts first before last in both directions, undoing reverseRows and reverseCols. */
	public final void normalize()
	{
		// Calling this on a range that is already ordered changes nothing.
		if (row1 > row2)
			reverseRows();
		if (col1 > col2)
			reverseCols();
	}

	/**
	 * The parts of this range that <code>other</code> does not cover, as at most four ranges: the
	 * rows above and below the overlap, then the columns left and right of it.
	 */
	public final CellRange[] subtract(CellRange other)
	{
		// When the ranges do not meet, the whole of this range is the remainder, returned as a new
		// copy; an empty range leaves nothing.
		if (!intersects(other))
			return isEmpty() ? new CellRange[0] : new CellRange[] { new CellRange(this) };
		CellRange[] parts = new CellRange[4];
		int n = 0;
		// top and bottom are the overlap's rows. The parts above and below span this range's full
		// width, and the side parts only the overlap rows, so no two parts share a cell.
		int top = Math.max(row1, other.row1), bottom = Math.min(row2, other.row2);
		if (row1 < top)
			parts[n++] = new CellRange(row1, col1, top - 1, col2);
		if (row2 > bottom)
			parts[n++] = new CellRange(bottom + 1, col1, row2, col2);
		// Example: (0,0)-(9,9) minus (3,3)-(5,5) gives rows 0-2 and 6-9 across all columns, then
		// rows 3-5 in columns 0-2 and in columns 6-9.
		if (col1 < other.col1)
			parts[n++] = new CellRange(top, col1, bottom, other.col1 - 1);
		if (col2 > other.col2)
			parts[n++] = new CellRange(top, other.col2 + 1, bottom, col2);
		// The four-slot buffer is trimmed so that the array length equals the number of parts.
		CellRange[] result = new CellRange[n];
		System.arraycopy(parts, 0, result, 0, n);
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof CellRange && equalsRange((CellRange) o);
	}

	@Override
	public int hashCode()
	{
		// Built from the same four fields that equals compares, so equal ranges hash alike.
		return ((row1 * 31 + col1) * 31 + row2) * 31 + col2;
	}

	@Override
	public String toString()
	{
		// Shows 1-based R1C1 text; for example, (0,0)-(2,3) prints R1C1:R3C4.
		return "R" + (row1 + 1) + "C" + (col1 + 1) + ":R" + (row2 + 1) + "C" + (col2 + 1);
	}
}
