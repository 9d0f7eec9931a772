/*
 * Holds the page size and margins in twips as public fields, and maps RGB colours to indexes of a
 * palette that is fixed at construction. The printable area is the page less the two margins on
 * each axis.
 */
package com.selnotia.font;

import com.selnotia.model.Palette;

/**
 * The page a chart or drawing is laid out on: its size in twips, its margins and the palette its
 * colours are mapped to when they are stored as indexes.
 */
public class PageSetup
{
	/**
	 * With 1440 twips to the inch, the default page is 8.5 by 11 inches.
	 */
	public int width = 12240;
	public int height = 15840;
	public int leftMargin = 1080, rightMargin = 1080, topMargin = 1440, bottomMargin = 1440;
	private final Palette palette;

	public PageSetup()
	{
		this(new Palette());
	}

	public PageSetup(Palette palette)
	{
		this.palette = palette;
	}

	public final Palette getPalette()
	{
		return palette;
	}

	/** The palette index (8 to 63) whose colour is nearest to <code>rgb</code>. */
	public int mapColor(int rgb)
	{
		return palette.getColorIndex(rgb, 8);
	}

	public final int getPrintableWidth()
	{
		// With the default sizes this is 12240 - 1080 - 1080 = 10080 twips.
		return width - leftMargin - rightMargin;
	}

	public final int getPrintableHeight()
	{
		return height - topMargin - bottomMargin;
	}
}
