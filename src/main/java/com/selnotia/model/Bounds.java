/*
 * Holds four edge coordinates that are always set together, either from separate values or by
 * copying the edges of another rectangle.
 */
package com.selnotia.model;

/**
 * A rectangle given by its four edges, such as the place of a book window on the screen in
 * twips; all four are 0 while it is not known.
 */
public class Bounds
{
	public int left, top, right, bottom;

	public final void set(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Copies the four int edges, so later changes to other do not show here.
	 */
	public final void set(Bounds other)
	{
		set(other.left, other.top, other.right, other.bottom);
	}
}
