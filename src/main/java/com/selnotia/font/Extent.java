/*
 * Holds a width and height pair as public fields.
 */
package com.selnotia.font;

/** The width and height of a drawing object in EMU, as an ext element gives them. */
public class Extent
{
	public int cx;
	public int cy;
}
