/*
 * Keeps its own copies of cell ranges in a growable array and edits them in place. add copies each
 * range in. remove and subtract take ranges out and keep the rest in order, and subtract appends
 * the pieces left of a cut range at the end. normalize then merges what it can in repeated
 * pairwise passes. newInstance and copy let the list be duplicated through the MutableConst copy
 * mechanism, again copying each range.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * A list of cell ranges, in the order they were added; ranges may overlap until the list is
 * normalized.
 */
public class RangeList extends MutableConst
{
	/**
	 * Starts with room for four ranges; only the first count slots are in use and the rest hold
	 * null.
	 */
	private CellRange[] ranges = new CellRange[4];
	private int count;

	public RangeList()
	{
	}

	public RangeList(CellRange range)
	{
		add(range);
	}

	/** Adds a copy of <code>range</code>. */
	public final void add(CellRange range)
	{
		// A full array doubles, so with four slots the fifth add grows it to eight.
		if (count == ranges.length)
			ranges = java.util.Arrays.copyOf(ranges, count * 2);
		ranges[count++] = new CellRange(range);
	}

	public final int size()
	{
		return count;
	}

	/**
	 * Returns the list's own range, not a copy, so changing it changes the list; i is not checked
	 * against count.
	 */
	public final CellRange get(int i)
	{
		return ranges[i];
	}

	/** Whether a range equal to <code>range</code> is in the list. */
	public final boolean contains(CellRange range)
	{
		for (int i = 0; i < count; i++)
			if (ranges[i].equalsRange(range))
				return true;
		return false;
	}

	/** Removes the first range equal to <code>range</code>, or with <code>all</code> every one. */
	public final void remove(CellRange range, boolean all)
	{
		for (int i = 0; i < count; i++) {
			if (ranges[i].equalsRange(range)) {
				// The later ranges shift down into slot i, so i is stepped back to test the range
				// that moved there.
				removeAt(i--);
				if (!all)
					return;
			}
		}
	}

	private void removeAt(int i)
	{
		System.arraycopy(ranges, i + 1, ranges, i, count - i - 1);
		ranges[--count] = null;
	}

	/** Takes the cells of <code>area</code> out of every range, splitting ranges it cuts through. */
	public final void subtract(CellRange area)
	{
		// Only the ranges present at the start are tested: each cut one is removed, which shrinks
		// n, and its pieces go after n, so they are never cut again.
		int n = count;
		for (int i = 0; i < n; i++) {
			CellRange r = ranges[i];
			if (!r.intersects(area))
				continue;
			CellRange[] parts = r.subtract(area);
			removeAt(i--);
			n--;
			for (CellRange p : parts)
				add(p);
		}
	}

	/**
	 * Merges the ranges into as few as cover the same cells, where that is possible without
	 * covering more: a range inside another is dropped, and two ranges over the same rows (or the
	 * same columns) that touch or overlap become one.
	 */
	public final void normalize()
	{
		boolean merged;
		do {
			merged = false;
			// After any merge both loops stop and the pass starts over, since indexes have
			// shifted; the loop ends once a whole pass merges nothing.
			for (int i = 0; i < count && !merged; i++) {
				for (int j = i + 1; j < count && !merged; j++) {
					CellRange a = ranges[i], b = ranges[j];
					if (a.covers(b)) {
						removeAt(j);
						merged = true;
					} else if (b.covers(a)) {
						removeAt(i);
						merged = true;
					} else if (a.getFirstRow() == b.getFirstRow() && a.getLastRow() == b.getLastRow()
							&& a.getFirstCol() <= b.getLastCol() + 1 && b.getFirstCol() <= a.getLastCol() + 1) {
						a.setCols(Math.min(a.getFirstCol(), b.getFirstCol()), Math.max(a.getLastCol(), b.getLastCol()));
						removeAt(j);
						merged = true;
					} else if (a.getFirstCol() == b.getFirstCol() && a.getLastCol() == b.getLastCol()
							&& a.getFirstRow() <= b.getLastRow() + 1 && b.getFirstRow() <= a.getLastRow() + 1) {
						a.setRows(Math.min(a.getFirstRow(), b.getFirstRow()), Math.max(a.getLastRow(), b.getLastRow()));
						removeAt(j);
						merged = true;
					}
				}
			}
		} while (merged);
	}

	@Override
	public boolean isEmpty()
	{
		return count == 0;
	}

	@Override
	public void clear()
	{
		// Nulls the used slots but keeps the array at its current capacity.
		java.util.Arrays.fill(ranges, 0, count, null);
		count = 0;
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new RangeList();
	}

	@Override
	public void copy(Const other, CopyContext ctx)
	{
		RangeList src = (RangeList) other;
		clear();
		// add copies each range, so the two lists share no range objects.
		for (int i = 0; i < src.count; i++)
			add(src.ranges[i]);
	}
}
