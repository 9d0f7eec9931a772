/*
 * A Dimension that can also fit the aspect of a given size into bounds, changing only the side
 * that does not fit.
 */
package com.selnotia.format;

import java.awt.Dimension;

/**
 * The size of a chart or picture, and the fitting of a size into bounds that keeps its aspect.
 */
public class Extent extends Dimension
{
	public Extent(int width, int height)
	{
		super(width, height);
	}

	/**
	 * Writes into <code>bounds</code> the largest size with the aspect of width to height that
	 * fits inside it; the side that does not bind shrinks. Bounds stay as they are for an empty
	 * size.
	 */
	public static void scaleToFit(Size bounds, int width, int height)
	{
		if (width <= 0 || height <= 0)
			return;
		// Long products avoid int overflow, and the test compares the two aspects without
		// dividing: bounds 100 by 100 with a size of 200 by 100 give 10000 <= 20000, so height
		// becomes 50.
		long w = bounds.width, h = bounds.height;
		if (w * height <= h * width)
			bounds.height = (int) (w * height / width);
		else
			bounds.width = (int) (h * width / height);
	}
}
