/*
 * A plain mutable pair of width and height that counts as empty when either value is zero or
 * negative.
 */
package com.selnotia.font;

/**
 * A width and a height, in the units of whoever measures.
 */
public class Size
{
	public int width;
	public int height;

	public Size()
	{
	}

	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public final void set(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public final boolean isEmpty()
	{
		// A size of 5 by 0 counts as empty, as a Rect does.
		return width <= 0 || height <= 0;
	}
}
