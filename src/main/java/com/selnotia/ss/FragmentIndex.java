/*
 * Keeps the entries in one array in the order they were added and answers every query by a linear
 * scan, comparing entries by identity. Query results are copied into a Cursor, whose own array
 * makes it a snapshot. A cursor passed back in is closed and refilled, so one cursor can serve
 * query after query. Fragments that are added get a back-reference to the index, and remove clears
 * it.
 */
package com.selnotia.ss;

/**
 * The index of a sheet's range-bound entries: merged areas, validation and format areas, table and
 * pivot ranges, shape anchors and cell watchers. A query hands back a cursor over a snapshot of the
 * entries it matched, so the index may change while the cursor is walked.
 */
public class FragmentIndex
{
	/** A walk over the entries that one query matched. */
	public static final class Cursor
	{
		/**
		 * Starts with room for 8 entries and doubles when full; only the first size slots count.
		 */
		private CellRange[] items = new CellRange[8];
		private int size;
		private int pos;

		public boolean hasNext()
		{
			return pos < size;
		}

		public Object next()
		{
			if (pos >= size)
				throw new java.util.NoSuchElementException();
			return items[pos++];
		}

		/** The entry that next() returns next, or null past the end. */
		public Object current()
		{
			return pos < size ? items[pos] : null;
		}

		/** Drops the snapshot; a closed cursor can be handed to the next query again. */
		public void close()
		{
			// Nulls the filled slots so the snapshot no longer keeps its entries reachable; the
			// array keeps its grown length for reuse.
			java.util.Arrays.fill(items, 0, size, null);
			size = 0;
			pos = 0;
		}

		private void add(CellRange entry)
		{
			if (size == items.length)
				items = java.util.Arrays.copyOf(items, size * 2);
			items[size++] = entry;
		}
	}

	/**
	 * Slots 0 to count - 1 hold the entries in add order with no gaps; remove shifts the tail left
	 * to keep it so.
	 */
	private CellRange[] entries = new CellRange[16];
	private int count;

	/** Adds an entry; an entry already held is not added twice. */
	public void add(CellRange entry)
	{
		// Identity decides what counts as a duplicate, so a distinct but equal range is added
		// again.
		if (indexOf(entry) >= 0)
			return;
		if (count == entries.length)
			entries = java.util.Arrays.copyOf(entries, count * 2);
		entries[count++] = entry;
		// The back-reference lets a fragment reach the index that holds it.
		if (entry instanceof RangeFragment)
			((RangeFragment) entry).index = this;
	}

	/** Takes an entry out; false when the index did not hold it. */
	public boolean remove(CellRange entry)
	{
		int i = indexOf(entry);
		if (i < 0)
			return false;
		System.arraycopy(entries, i + 1, entries, i, count - i - 1);
		entries[--count] = null;
		// The reference is cleared only when it points here, so a fragment that belongs to another
		// index keeps its link there.
		if (entry instanceof RangeFragment && ((RangeFragment) entry).index == this)
			((RangeFragment) entry).index = null;
		return true;
	}

	public int size()
	{
		return count;
	}

	/**
	 * Replaces the entries with copies of the fragments of another sheet's index, for a sheet
	 * copy. Entries that are not fragments, such as watchers, belong to their sheet and are not
	 * copied.
	 */
	public void copyFrom(FragmentIndex source, com.selnotia.util.CopyContext context)
	{
		// Clearing first makes the copy replace the old entries rather than merge with them, and
		// it unlinks the old fragments.
		clear();
		for (int i = 0; i < source.count; i++)
		{
			if (source.entries[i] instanceof RangeFragment)
				add(((RangeFragment) source.entries[i]).createCopy());
		}
	}

	private int indexOf(CellRange entry)
	{
		for (int i = 0; i < count; i++)
		{
			if (entries[i] == entry)
				return i;
		}
		return -1;
	}

	private static boolean isOfKind(CellRange e, Short kind)
	{
		// A null kind matches every entry, watchers included; any given kind matches only
		// fragments, since other entries have no kind.
		return kind == null || e instanceof RangeFragment && ((RangeFragment) e).hasKind(kind.shortValue());
	}

	/** Takes every entry out. */
	public void clear()
	{
		// Removing from the end needs no shifting and clears each fragment's back-reference as it
		// goes.
		while (count > 0)
			remove(entries[count - 1]);
	}

	private static Cursor reuse(Cursor cursor)
	{
		// With no cursor a new one is made; a given one is emptied first, so its old snapshot is
		// lost.
		if (cursor == null)
			return new Cursor();
		cursor.close();
		return cursor;
	}

	/** Entries that meet the block from (row1, col1) to (row2, col2), in the order they were added. */
	public Cursor query(Cursor cursor, int row1, int col1, int row2, int col2)
	{
		Cursor c = reuse(cursor);
		for (int i = 0; i < count; i++)
		{
			if (entries[i].intersects(row1, col1, row2, col2))
				c.add(entries[i]);
		}
		return c;
	}

	public Cursor query(Cursor cursor, CellRange area)
	{
		return query(cursor, area.row1, area.col1, area.row2, area.col2);
	}

	/** Entries that meet either block; other may be null. Each entry comes once. */
	public Cursor query(Cursor cursor, CellRange area, CellRange other)
	{
		Cursor c = reuse(cursor);
		for (int i = 0; i < count; i++)
		{
			CellRange e = entries[i];
			// Each entry is tested once against both areas, so an entry that meets both still
			// enters the cursor only once.
			if (e.intersects(area) || (other != null && e.intersects(other)))
				c.add(e);
		}
		return c;
	}

	/**
	 * Entries that meet the block given column first, from the last added to the first. The bounds
	 * are longs so that a caller can pass one past the last row or column.
	 */
	public Cursor queryReverse(Cursor cursor, long col1, long row1, long col2, long row2)
	{
		Cursor c = reuse(cursor);
		// Walks from the last slot down, so later entries come first. The bounds are inclusive: an
		// entry ending at row 5 meets a block that starts at row 5.
		for (int i = count; i-- > 0;)
		{
			CellRange e = entries[i];
			if (e.row1 <= row2 && e.row2 >= row1 && e.col1 <= col2 && e.col2 >= col1)
				c.add(e);
		}
		return c;
	}

	/** Every entry, in the order they were added. */
	public Cursor cursor()
	{
		Cursor c = new Cursor();
		for (int i = 0; i < count; i++)
			c.add(entries[i]);
		return c;
	}

	/** The first entry of the given kind that meets the area, or null; a null kind takes any entry. */
	public Object find(CellRange area, Short kind)
	{
		return findIn(area.row1, area.col1, area.row2, area.col2, kind);
	}

	/** The first entry of the given kind that holds the cell, or null; a null kind takes any entry. */
	public Object find(int row, int col, Short kind)
	{
		// Entries are tried in add order, so the earliest added match wins.
		for (int i = 0; i < count; i++)
		{
			CellRange e = entries[i];
			if (isOfKind(e, kind) && e.contains(row, col))
				return e;
		}
		return null;
	}

	/** The first entry of the given kind that meets the block, or null; a null kind takes any entry. */
	public Object findIn(int row1, int col1, int row2, int col2, Short kind)
	{
		for (int i = 0; i < count; i++)
		{
			CellRange e = entries[i];
			if (isOfKind(e, kind) && e.intersects(row1, col1, row2, col2))
				return e;
		}
		return null;
	}

	/** Every entry of the given kind; a null kind takes every entry. */
	public Cursor listAll(Short kind)
	{
		Cursor c = new Cursor();
		for (int i = 0; i < count; i++)
		{
			CellRange e = entries[i];
			if (isOfKind(e, kind))
				c.add(e);
		}
		return c;
	}

	/** The entries of the given kind that meet the block; a null kind takes any entry. */
	public Cursor listIn(Short kind, int row1, int col1, int row2, int col2)
	{
		Cursor c = new Cursor();
		for (int i = 0; i < count; i++)
		{
			CellRange e = entries[i];
			if (isOfKind(e, kind) && e.intersects(row1, col1, row2, col2))
				c.add(e);
		}
		return c;
	}

	/** Unlinks a chain of fragments built during an operation; null is allowed. */
	public static void release(RangeFragment head)
	{
		if (head != null)
			head.release();
	}
}
