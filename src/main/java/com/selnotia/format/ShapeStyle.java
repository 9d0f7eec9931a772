package com.selnotia.format;

import com.selnotia.graphics.Rect;
import com.selnotia.util.CopyContext;

/**
 * An integer rectangle given by its left, top, right and bottom edges, the right and bottom edges
 * lying just outside it.
 */
public class ShapeStyle
{
	public int left;
	public int top;
	public int right;
	public int bottom;

	public ShapeStyle()
	{
	}

	public ShapeStyle(int left, int top, int right, int bottom)
	{
		setBounds(left, top, right, bottom);
	}

	public ShapeStyle(ShapeStyle copy)
	{
		set(copy);
	}

	public final int width()
	{
		return right - left;
	}

	public final int height()
	{
		return bottom - top;
	}

	public final int getWidth()
	{
		return width();
	}

	public final int getHeight()
	{
		return height();
	}

	public final void setBounds(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/** Sets this rectangle from a position and a size. */
	public final void setRect(int x, int y, int width, int height)
	{
		setBounds(x, y, x + width, y + height);
	}

	public final void set(ShapeStyle other)
	{
		setBounds(other.left, other.top, other.right, other.bottom);
	}

	/** Takes the rectangle of a measured region. */
	public final void set(com.selnotia.format.Rect r)
	{
		setBounds((int) r.minX, (int) r.minY, (int) r.maxX, (int) r.maxY);
	}

	public final void copyFrom(ShapeStyle other)
	{
		set(other);
	}

	/** Gives the rectangle's bounds to <code>bounds</code>. */
	public final void applyTo(Rect bounds)
	{
		bounds.setBounds(left, top, right - left, bottom - top);
	}

	/** Copies <code>other</code> into this rectangle; a rectangle holds no shared objects to map. */
	public final void copy(ShapeStyle other, CopyContext cc)
	{
		set(other);
	}

	/** Moves every edge outwards by <code>dx</code> horizontally and <code>dy</code> vertically. */
	public final void grow(int dx, int dy)
	{
		left -= dx;
		right += dx;
		top -= dy;
		bottom += dy;
	}

	/** Moves the edges inwards by the given amounts. */
	public final void setInsets(int left, int top, int right, int bottom)
	{
		this.left += left;
		this.top += top;
		this.right -= right;
		this.bottom -= bottom;
	}

	public final void offset(int dx, int dy)
	{
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	/** Whether this rectangle shares some area with the rectangle of the given edges. */
	public final boolean intersects(int left, int top, int right, int bottom)
	{
		return this.left < right && left < this.right && this.top < bottom && top < this.bottom;
	}

	/** Whether the rectangle of the given edges lies wholly inside this one. */
	public final boolean containsRect(int left, int top, int right, int bottom)
	{
		return left >= this.left && top >= this.top && right <= this.right && bottom <= this.bottom;
	}

	public final boolean contains(int x, int y)
	{
		return x >= left && x < right && y >= top && y < bottom;
	}

	/** Cuts this rectangle down to the part inside <code>other</code>. */
	public final void intersect(ShapeStyle other)
	{
		left = Math.max(left, other.left);
		top = Math.max(top, other.top);
		right = Math.min(right, other.right);
		bottom = Math.min(bottom, other.bottom);
	}

	public final boolean isEmpty()
	{
		return right <= left || bottom <= top;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ShapeStyle))
			return false;
		ShapeStyle r = (ShapeStyle) o;
		return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
	}

	@Override
	public int hashCode()
	{
		return ((left * 31 + top) * 31 + right) * 31 + bottom;
	}

	@Override
	public String toString()
	{
		return "[" + left + "," + top + "," + right + "," + bottom + "]";
	}
}
