/*
 * Keeps a merge as a list of rectangular ranges plus a cached count of the cells they cover. Every
 * change to the ranges through the constructor, clip or addRanges ends in refresh, which
 * normalizes the list and recounts, so cellCount follows the ranges. copy takes the source's count
 * as it stands. Membership tests ask each range in turn. MergeList holds a sheet's areas as a
 * typed object array.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * A group of merged cell ranges that a sheet keeps as one merge; clearing cells under it takes
 * the cleared cells out of its ranges.
 */
public class MergeArea extends MutableConst
{
	private final RangeList ranges = new RangeList();
	private int cellCount;

	public MergeArea()
	{
	}

	public MergeArea(CellRange range)
	{
		ranges.add(range);
		refresh();
	}

	public int getRangeCount()
	{
		return ranges.size();
	}

	public CellRange getRange(int i)
	{
		return ranges.get(i);
	}

	/** The number of cells under the area's ranges. */
	public int getCellCount()
	{
		return cellCount;
	}

	public boolean contains(int row, int col)
	{
		for (int i = 0; i < ranges.size(); i++)
			if (ranges.get(i).contains(row, col))
				return true;
		return false;
	}

	public boolean intersects(int row1, int col1, int row2, int col2)
	{
		for (int i = 0; i < ranges.size(); i++)
			if (ranges.get(i).intersects(row1, col1, row2, col2))
				return true;
		return false;
	}

	/** Whether one of the area's ranges holds all of <code>range</code>. */
	public boolean covers(CellRange range)
	{
		for (int i = 0; i < ranges.size(); i++)
			if (ranges.get(i).covers(range))
				return true;
		return false;
	}

	/** Takes the given block out of the area's ranges. */
	public void clip(int row1, int col1, int row2, int col2)
	{
		// The refresh that follows recounts the cells, so getCellCount drops by the cells taken
		// out.
		ranges.subtract(new CellRange(row1, col1, row2, col2));
		refresh();
	}

	public void addRanges(RangeList list)
	{
		for (int i = 0; i < list.size(); i++)
			ranges.add(new CellRange(list.get(i)));
		refresh();
	}

	/** Joins ranges that touch and counts the cells again. */
	public void refresh()
	{
		ranges.normalize();
		// Counts in long and caps at Integer.MAX_VALUE, so very large merges cannot overflow the
		// int count. Example: a 2 by 3 range and a separate 4 by 1 range count 10 cells.
		long n = 0;
		for (int i = 0; i < ranges.size(); i++)
		{
			CellRange r = ranges.get(i);
			n += (long) r.getRowCount() * r.getColCount();
		}
		cellCount = (int) Math.min(n, Integer.MAX_VALUE);
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof MergeArea))
			return false;
		MergeArea that = (MergeArea) other;
		// Areas are equal when they hold the same number of ranges and each range of this area is
		// found in the other. Order does not matter.
		if (that.ranges.size() != ranges.size())
			return false;
		for (int i = 0; i < ranges.size(); i++)
			if (!that.ranges.contains(ranges.get(i)))
				return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses only the range count and the cell count, so equal areas whose counts are current
		// hash alike.
		return ranges.size() * 31 + cellCount;
	}

	@Override
	public boolean isEmpty()
	{
		return ranges.isEmpty();
	}

	@Override
	public void clear()
	{
		ranges.clear();
		cellCount = 0;
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new MergeArea();
	}

	@Override
	public void copy(Const other, CopyContext ctx)
	{
		MergeArea src = (MergeArea) other;
		// The source's ranges are copied into new CellRange objects rather than shared.
		ranges.clear();
		for (int i = 0; i < src.ranges.size(); i++)
			ranges.add(new CellRange(src.ranges.get(i)));
		cellCount = src.cellCount;
	}

	/** The merge areas of a sheet, in the order they were added. */
	public static class MergeList extends com.selnotia.util.ObjectArray
	{
		public MergeList()
		{
			super(MergeArea.class);
		}

		public MergeArea getArea(int i)
		{
			return (MergeArea) get(i);
		}

		public void remove(MergeArea area)
		{
			removeElement(area);
		}

		@Override
		public Mutable newInstance(CopyContext ctx)
		{
			return new MergeList();
		}
	}
}
