/*
 * Stores a sheet's cells as a two-level sparse array: RowListener holds one RowData per row, and
 * each RowData holds its Cell objects by column. Both grow their arrays on demand by about half
 * again, and both keep a logical size apart from their capacity; reads past the size return null.
 * RowListener also records the lowest changed row, so trim inspects only the rows from there to
 * the end. Its copy deep-clones every cell for the target sheet through a CopyContext.
 */
package com.selnotia.ss;

/**
 * The cells of one sheet row, indexed by column; a column without a cell holds null.
 */
public class RowData
{
	/**
	 * The rows of a sheet, indexed by row; a row without cells holds null.
	 */
	public static class RowListener extends com.selnotia.util.MutableConst
	{
		/**
		 * Starts with room for 16 rows; slots from size up are null.
		 */
		private RowData[] rows = new RowData[16];
		private int size;
		/** Lowest row changed since the last trim, or Integer.MAX_VALUE. */
		private int changedFrom = Integer.MAX_VALUE;

		public final int size()
		{
			return size;
		}

		public final RowData get(int row)
		{
			return row < size ? rows[row] : null;
		}

		public final RowData getRow(int row)
		{
			return get(row);
		}

		public final void set(int row, RowData data)
		{
			// Setting past the end grows the list, and the new rows in between are null.
			if (row >= size)
				setSize(row + 1, true);
			rows[row] = data;
			rowChanged(row);
		}

		/**
		 * Sets the number of rows. Rows past a smaller size are dropped; with growByFactor the
		 * storage grows by half again as much, so that growing row by row stays cheap.
		 */
		public final void setSize(int newSize, boolean growByFactor)
		{
			if (newSize > rows.length) {
				// With 16 slots, growing to 17 by factor gives max(17, 24) = 24 slots; without the
				// factor it gives exactly 17.
				int capacity = growByFactor ? Math.max(newSize, rows.length + (rows.length >> 1)) : newSize;
				rows = java.util.Arrays.copyOf(rows, capacity);
			} else if (newSize < size) {
				// Shrinking nulls the dropped slots, so a later larger size exposes null rows, not
				// old ones.
				java.util.Arrays.fill(rows, newSize, size, null);
			}
			size = newSize;
		}

		public final void ensureSize(int newSize, boolean growByFactor)
		{
			if (newSize > size)
				setSize(newSize, growByFactor);
		}

		/** Index of the first row that holds cells; the size when none does. */
		public final int usedCount()
		{
			for (int i = 0; i < size; i++)
				if (rows[i] != null)
					return i;
			return size;
		}

		/** Notes that the cells of <code>row</code> changed, so that trim looks at it again. */
		public final void rowChanged(int row)
		{
			// Keeps only the lowest row, which is where trim starts its scan.
			if (row < changedFrom)
				changedFrom = row;
		}

		public final void rowUpdated(int row)
		{
			rowChanged(row);
		}

		public final void invalidate(int row)
		{
			rowChanged(row);
		}

		/**
		 * Takes over the rows of another sheet: each cell is copied for the sheet that the copy
		 * context copies into.
		 */
		@Override
		public void copy(com.selnotia.util.Const other, com.selnotia.util.CopyContext info)
		{
			RowListener src = (RowListener) other;
			// A plain copy context is wrapped in this package's CopyContext so that the target
			// sheet is known.
			CopyContext ctx = info instanceof CopyContext ? (CopyContext) info : new CopyContext(info);
			WorksheetImpl sheet = ctx.getSheet();
			// Sizing to zero first nulls every current row, so no row of this list survives the
			// copy.
			setSize(0, false);
			setSize(src.size, false);
			for (int r = 0; r < src.size; r++)
			{
				RowData from = src.rows[r];
				if (from == null)
					continue;
				RowData to = new RowData(sheet);
				// Sizes the new row to the source row's column count; a source row of size 0 gives
				// grow(-1), which does nothing.
				to.grow(from.size - 1);
				for (int c = 0; c < from.size; c++)
				{
					Cell cell = from.cells[c];
					if (cell != null)
						to.cells[c] = (Cell) cell.clone(ctx);
				}
				rows[r] = to;
			}
			// Every row was rewritten, so the next trim scans the whole list.
			changedFrom = 0;
		}

		/** Drops the trailing rows that hold no cell, looking only as far up as rows have changed. */
		public final void trim()
		{
			if (changedFrom == Integer.MAX_VALUE)
				return;
			int n = size;
			// A row counts as empty when it is null or holds no cell; rows below changedFrom are
			// kept even if empty. With size 10, changedFrom 7 and rows 7 to 9 empty, n falls to 7.
			while (n > 0 && n > changedFrom && (rows[n - 1] == null || rows[n - 1].getLastCol() < 0))
				n--;
			setSize(n, false);
			changedFrom = Integer.MAX_VALUE;
		}
	}

	private final WorksheetImpl sheet;
	/**
	 * Public, so callers index it directly; slots from size up are null.
	 */
	public Cell[] cells;
	private int size;

	public RowData(WorksheetImpl sheet)
	{
		this.sheet = sheet;
		cells = new Cell[8];
	}

	/** Number of column slots in use: one past the highest column ever set, until shrink. */
	public final int size()
	{
		return size;
	}

	/** Highest column slot in use; -1 for a row without cells. */
	public final int getLastColumn()
	{
		return size - 1;
	}

	/** Number of columns the cell array can hold. */
	public final int length()
	{
		return cells.length;
	}

	/** Makes room for a cell in column <code>col</code>. */
	public final void grow(int col)
	{
		if (col >= cells.length)
			cells = java.util.Arrays.copyOf(cells, Math.max(col + 1, cells.length + (cells.length >> 1)));
		// size never falls here; only shrink lowers it.
		if (col >= size)
			size = col + 1;
	}

	public final void reserve(int col)
	{
		grow(col);
	}

	public final void ensureColumns(int col)
	{
		grow(col);
	}

	public final void ensureSize(int col, boolean growByFactor)
	{
		grow(col);
	}

	public final Cell getCell(int col)
	{
		return col < size ? cells[col] : null;
	}

	public final Cell get(int col)
	{
		return getCell(col);
	}

	public final Cell getCellAt(int col)
	{
		return getCell(col);
	}

	public final void setCell(int col, Cell cell)
	{
		if (cell == null) {
			// A null cell clears the slot instead of being stored, and it does not grow the row.
			clearCell(col);
			return;
		}
		grow(col);
		cells[col] = cell;
	}

	public final void set(int col, Cell cell)
	{
		setCell(col, cell);
	}

	public final void clearCell(int col)
	{
		// Only clears the slot: size is kept and nothing is told of the removal.
		if (col < size)
			cells[col] = null;
	}

	public final void removeCell(int col)
	{
		clearCell(col);
	}

	/**
	 * Takes the cell out of the row for one that replaces it; the old cell is told the formulas of
	 * the sheet lost it.
	 */
	public final void detachCell(int col)
	{
		Cell old = getCell(col);
		if (old != null) {
			cells[col] = null;
			// Unlike clearCell, this tells the book's calculation engine that a cell went away.
			sheet.book.calcEngine.onCellRemoved();
		}
	}

	/** Clears <code>count</code> columns from <code>col</code> on. */
	public final void clearCells(int col, int count)
	{
		// Clamped to size, so a span wholly past the end clears nothing.
		int end = Math.min(size, col + count);
		if (col < end)
			java.util.Arrays.fill(cells, col, end, null);
	}

	/**
	 * Moves <code>count</code> cells from column <code>from</code> to column <code>to</code>; the
	 * columns left behind are cleared.
	 */
	public final void moveCells(int from, int to, int count)
	{
		if (count <= 0 || from == to)
			return;
		// Both ends are grown first so that the copy stays inside the array and size covers the
		// moved cells.
		grow(to + count - 1);
		grow(from + count - 1);
		System.arraycopy(cells, from, cells, to, count);
		// Clears only the source columns the copy did not overwrite: moving four cells from 2 to 5
		// clears 2 to 4, and moving them from 5 to 2 clears 6 to 8.
		if (to > from)
			java.util.Arrays.fill(cells, from, Math.min(to, from + count), null);
		else
			java.util.Arrays.fill(cells, Math.max(from, to + count), from + count, null);
	}

	/** Drops the empty slots at the end of the row. */
	public final void shrink()
	{
		size = getLastCol() + 1;
		// The array is cut only when it has more than 8 slots and more than twice the new size: 40
		// slots with the last cell at column 9 become 10.
		if (cells.length > 8 && cells.length > size * 2)
			cells = java.util.Arrays.copyOf(cells, Math.max(8, size));
	}

	/** Last column holding a cell, or -1. */
	public final int getLastCol()
	{
		for (int c = size - 1; c >= 0; c--)
			if (cells[c] != null)
				return c;
		return -1;
	}

	public final int lastColumn()
	{
		return getLastCol();
	}

	public final int getMaxCol()
	{
		return getLastCol();
	}

	/** First column holding a cell, or -1. */
	public final int getFirstCol()
	{
		for (int c = 0; c < size; c++)
			if (cells[c] != null)
				return c;
		return -1;
	}

	/** Last column whose cell holds a value, or -1. */
	public final int getLastDataCol()
	{
		for (int c = size - 1; c >= 0; c--)
			if (cells[c] != null && !cells[c].isEmpty())
				return c;
		return -1;
	}

	/** Last column holding a cell that is not hidden, or -1. */
	public final int getLastVisibleCol()
	{
		for (int c = size - 1; c >= 0; c--)
			if (cells[c] != null && !sheet.isColHidden(c))
				return c;
		return -1;
	}

	/** First column holding a cell that is not hidden, or -1. */
	public final int getFirstVisibleCol()
	{
		for (int c = 0; c < size; c++)
			if (cells[c] != null && !sheet.isColHidden(c))
				return c;
		return -1;
	}
}
