/*
 * Holds a width and a height as two public longs; the no-argument constructor leaves both zero.
 */
package com.selnotia.geom;

/**
 * A width and height in the long units of a sheet's layout (twips or EMUs).
 */
public class Size
{
	public long width;
	public long height;

	public Size()
	{
	}

	public Size(long width, long height)
	{
		this.width = width;
		this.height = height;
	}
}
