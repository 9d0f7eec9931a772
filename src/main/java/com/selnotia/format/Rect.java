/*
 * Keeps an axis-aligned box as four longs and offers union, area and overlap tests for growing and
 * searching bounding boxes, plus the copy hooks of MutableConst. The comparisons in overlaps are
 * strict, so boxes that only touch at an edge do not overlap.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * A bounding box of an RTree node: minimum and maximum on both axes, the maximum edges lying just
 * outside the box.
 */
public class Rect extends MutableConst
{
	public long minX;
	public long minY;
	public long maxX;
	public long maxY;

	public Rect()
	{
	}

	public final void set(long minX, long minY, long maxX, long maxY)
	{
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public final void setBounds(Rect other)
	{
		set(other.minX, other.minY, other.maxX, other.maxY);
	}

	/** Widens this box to take in <code>other</code>. */
	public final void include(Rect other)
	{
		// Each side is widened on its own. A new Rect has all fields zero, so including boxes into
		// it keeps the origin inside the result; seeding the box with setBounds avoids that.
		if (other.minX < minX)
			minX = other.minX;
		if (other.minY < minY)
			minY = other.minY;
		if (other.maxX > maxX)
			maxX = other.maxX;
		if (other.maxY > maxY)
			maxY = other.maxY;
	}

	public final long area()
	{
		// This is the product of the two long spans, so [0,0 - 4,3] gives 12. A box inverted on
		// one axis gives a negative area, so test isEmpty where that matters.
		return (maxX - minX) * (maxY - minY);
	}

	/** Whether the two boxes share some area. */
	public final boolean overlaps(Rect other)
	{
		return minX < other.maxX && other.minX < maxX && minY < other.maxY && other.minY < maxY;
	}

	/** Whether <code>other</code> lies wholly inside this box. */
	public final boolean encloses(Rect other)
	{
		return minX <= other.minX && minY <= other.minY && maxX >= other.maxX && maxY >= other.maxY;
	}

	@Override
	public boolean isEmpty()
	{
		return maxX <= minX || maxY <= minY;
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new Rect();
	}

	@Override
	public void copy(Const other, CopyContext ctx)
	{
		setBounds((Rect) other);
	}

	@Override
	public String toString()
	{
		return "[" + minX + "," + minY + " - " + maxX + "," + maxY + "]";
	}
}
