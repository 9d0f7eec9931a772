/*
 * init must run before search or insert: it sets the comparator, which is null until then, sets
 * the unique and descending flags and empties the list. indexOf and insert both go through search,
 * a binary search over the ArrayList under compare. compare flips the comparator's sign when
 * descending, and insert adds at the returned point so the order holds.
 */
package com.selnotia.util;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list kept in the order of a comparator, found by binary search; with unique set an element
 * equal to one already held is not added again.
 */
public class SortedList
{
	/**
	 * Used only by insert to check a key's class; a key of another class makes the cast throw
	 * ClassCastException.
	 */
	private final Class type;
	private final ArrayList<Object> elements = new ArrayList<Object>();
	private Comparator<Object> order;
	private boolean unique;
	private boolean descending;

	public SortedList(Class type)
	{
		this.type = type;
	}

	public void init(boolean unique, boolean descending, Comparator<Object> order)
	{
		this.unique = unique;
		this.descending = descending;
		this.order = order;
		elements.clear();
	}

	private int compare(Object a, Object b)
	{
		int c = order.compare(a, b);
		return descending ? -c : c;
	}

	/** Binary search: the index of an element equal to key, or -(insertion point) - 1. */
	private int search(Object key)
	{
		int lo = 0, hi = elements.size() - 1;
		while (lo <= hi) {
			// The unsigned shift gives the midpoint even when lo + hi overflows an int.
			int mid = (lo + hi) >>> 1;
			int c = compare(elements.get(mid), key);
			if (c < 0)
				lo = mid + 1;
			else if (c > 0)
				hi = mid - 1;
			else
				return mid;
		}
		// For [10, 20, 30] and key 25: mid 1 moves lo to 2, mid 2 moves hi to 1, and -(2 + 1) = -3
		// is returned, which insert turns back into 2.
		return -(lo + 1);
	}

	/** The index of an element equal to key, -1 when there is none. */
	public int indexOf(Object key)
	{
		int i = search(key);
		return i >= 0 ? i : -1;
	}

	/** Adds key at its place; returns its index, or -1 when unique is set and an equal one is held. */
	public int insert(Object key)
	{
		int i = search(type.cast(key));
		// An equal key without unique goes in at the found index, ahead of the equal element found
		// there.
		if (i >= 0) {
			if (unique)
				return -1;
		} else
			i = -i - 1;
		elements.add(i, key);
		return i;
	}

	public int size()
	{
		return elements.size();
	}

	public Object get(int index)
	{
		return elements.get(index);
	}
}
