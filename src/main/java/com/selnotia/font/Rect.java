/*
 * Stores a rectangle as left, top, width and height. Right and bottom are found by adding and are
 * exclusive, so contains, union and setEdges all treat the far edges as outside. newInstance and
 * copy together duplicate one rectangle into another. A rectangle is empty when its width or
 * height is zero or negative.
 */
package com.selnotia.font;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * A rectangle given by its left and top edge and its width and height; the right and bottom
 * edges lie just outside it.
 */
public class Rect extends MutableConst
{
	public int left;
	public int top;
	public int width;
	public int height;

	public Rect()
	{
	}

	public Rect(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Copies the four fields of other, which must not be null.
	 */
	public Rect(Rect other)
	{
		set(other);
	}

	public final void set(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public final void set(Rect other)
	{
		set(other.left, other.top, other.width, other.height);
	}

	/** Sets the rectangle from its four edges, right and bottom exclusive. */
	public final void setEdges(int left, int top, int right, int bottom)
	{
		set(left, top, right - left, bottom - top);
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getRight()
	{
		return left + width;
	}

	public final int getBottom()
	{
		return top + height;
	}

	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/** Moves every edge outwards by dx and dy; negative values shrink the rectangle. */
	public final void grow(int dx, int dy)
	{
		// grow(2, 1) on [10,10 20x5] gives [8,9 24x7]: each side moves by the amount, so the size
		// changes by twice that amount.
		left -= dx;
		top -= dy;
		width += 2 * dx;
		height += 2 * dy;
	}

	public final boolean contains(int x, int y)
	{
		// Right and bottom are exclusive, so [0,0 10x10] contains (9,9) but not (10,0).
		return x >= left && y >= top && x < left + width && y < top + height;
	}

	/** Widens this rectangle to take in <code>other</code>; an empty one takes other's place. */
	public final void union(Rect other)
	{
		// An empty receiver is replaced by other rather than widened, so its leftover corner
		// cannot stretch the result.
		if (width <= 0 || height <= 0) {
			set(other);
			return;
		}
		// The far edges are read before left and top change, because getRight and getBottom depend
		// on them. For example, [0,0 10x10] with [5,5 10x10] gives right 15 and bottom 15, so the
		// result is [0,0 15x15].
		int right = Math.max(getRight(), other.getRight());
		int bottom = Math.max(getBottom(), other.getBottom());
		left = Math.min(left, other.left);
		top = Math.min(top, other.top);
		width = right - left;
		height = bottom - top;
	}

	@Override
	public boolean isEmpty()
	{
		return width <= 0 || height <= 0;
	}

	@Override
	public void clear()
	{
		set(0, 0, 0, 0);
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new Rect();
	}

	/**
	 * Casts other to Rect, so any other Const fails the cast.
	 */
	@Override
	public void copy(Const other, CopyContext ctx)
	{
		set((Rect) other);
	}

	@Override
	public boolean equals(Const other)
	{
		// Two rectangles are equal only when all four fields match, so two empty rectangles of
		// different sizes are not equal.
		if (!(other instanceof Rect))
			return false;
		Rect r = (Rect) other;
		return left == r.left && top == r.top && width == r.width && height == r.height;
	}

	@Override
	public String toString()
	{
		// Prints as [left,top widthxheight], for example [10,20 30x40].
		return "[" + left + "," + top + " " + width + "x" + height + "]";
	}
}
