/*
 * Keeps the added rectangles in a growable array and keeps its own inherited bounds as their
 * union. Each add updates the bounds, so the bounding box is always current without a pass over
 * the list.
 */
package com.selnotia.font;

/**
 * An area made of rectangles, kept in the order they were added; the rectangle part of a region
 * is the bounding box of all of them.
 */
public class Region extends Rect
{
	private Rect[] rects = new Rect[4];
	private int count;

	public Region()
	{
	}

	/** Adds the rectangle with the given edges, right and bottom exclusive. */
	public void addRect(int left, int top, int right, int bottom)
	{
		Rect r = new Rect();
		r.setEdges(left, top, right, bottom);
		// Doubles the array when it is full: 4, then 8, then 16 slots.
		if (count == rects.length)
			rects = java.util.Arrays.copyOf(rects, count * 2);
		rects[count++] = r;
		// The first rectangle becomes the bounds; each later one widens them.
		if (count == 1)
			set(r);
		else
			union(r);
	}

	public final int getRectCount()
	{
		return count;
	}

	/** The i-th rectangle; indexes past the last one wrap around to the first. */
	public final Rect getRect(int i)
	{
		// With a count of 3, getRect(4) returns the second rectangle.
		return rects[i % count];
	}

	/** Copies the bounding box into <code>bounds</code>. */
	public final void getBounds(Rect bounds)
	{
		bounds.set(this);
	}

	@Override
	public void clear()
	{
		super.clear();
		// Drops the references so the cleared rectangles can be collected; the array keeps its
		// grown length.
		java.util.Arrays.fill(rects, 0, count, null);
		count = 0;
	}
}
