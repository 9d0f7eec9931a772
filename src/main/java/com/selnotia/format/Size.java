/*
 * Adds only a width-and-height constructor to AWT's Dimension and keeps its public fields.
 */
package com.selnotia.format;

import java.awt.Dimension;

/**
 * A width and a height, in the units of the surface they are measured on.
 */
public class Size extends Dimension
{
	public Size(int width, int height)
	{
		super(width, height);
	}
}
