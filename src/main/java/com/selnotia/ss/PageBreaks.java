/*
 * Stores one direction of page breaks as a sorted int array whose first count slots are in use.
 * Every lookup is a binary search over those slots. add and remove shift the tail to keep the
 * array sorted, and the array doubles when it is full.
 */
package com.selnotia.ss;

/**
 * The manual page breaks of a sheet in one direction: the indexes of the rows (or columns) a new
 * page starts at, kept ascending and without repeats.
 */
public class PageBreaks
{
	public int[] ids = new int[4];
	public int count;

	/** Adds a break before <code>index</code>; a break that is already there is kept once. */
	public void add(int index)
	{
		int at = find(index);
		if (at >= 0)
			return;
		// A negative result from the search encodes where the index belongs. For example, breaks
		// {3, 7} and add(5) search to -2, so at becomes 1 and the 7 moves up one slot.
		at = -at - 1;
		if (count == ids.length)
			ids = java.util.Arrays.copyOf(ids, count * 2);
		System.arraycopy(ids, at, ids, at + 1, count - at);
		ids[at] = index;
		count++;
	}

	/** Takes the break before <code>index</code> away; true when there was one. */
	public boolean remove(int index)
	{
		int at = find(index);
		if (at < 0)
			return false;
		System.arraycopy(ids, at + 1, ids, at, count - at - 1);
		count--;
		return true;
	}

	/** Whether a page starts at <code>index</code>. */
	public boolean get(int index)
	{
		return find(index) >= 0;
	}

	/** The first break at or after <code>index</code>, or -1 when there is none. */
	public int next(int index)
	{
		int at = find(index);
		if (at < 0)
			at = -at - 1;
		return at < count ? ids[at] : -1;
	}

	/** Replaces the breaks with those given, in any order. */
	public void setBreaks(int[] breaks)
	{
		clear();
		if (breaks != null)
			for (int b : breaks)
				add(b);
	}

	public int size()
	{
		return count;
	}

	public void clear()
	{
		// Slots past count are ignored by every search, so the array is kept for reuse.
		count = 0;
	}

	void copyFrom(PageBreaks other)
	{
		// The array is copied, so later changes to either object's breaks leave the other
		// unchanged.
		ids = java.util.Arrays.copyOf(other.ids, Math.max(other.ids.length, 4));
		count = other.count;
	}

	private int find(int index)
	{
		// The search is limited to the used slots, so stale values past count are never found.
		return java.util.Arrays.binarySearch(ids, 0, count, index);
	}
}
