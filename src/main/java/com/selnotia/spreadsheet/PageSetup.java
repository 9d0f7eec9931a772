/*
 * Converts the page format of a print job into a page size and four margins in inches, and inches
 * into twips. PageFormat gives its sizes in points of 1/72 inch, so every getter divides by 72.
 */
package com.selnotia.spreadsheet;

import java.awt.print.PageFormat;

/**
 * The page a sheet is printed on: the paper size and the margins, in inches, as the page format
 * of a print job gives them.
 */
public class PageSetup
{
	private final PageFormat format;

	public PageSetup(PageFormat format)
	{
		this.format = format;
	}

	/** inches as twips, rounded: 0.75 gives 1080 */
	public static int toTwips(double inches)
	{
		return (int) Math.round(inches * 1440);
	}

	public double getPageWidth()
	{
		return format.getWidth() / 72;
	}

	public double getPageHeight()
	{
		return format.getHeight() / 72;
	}

	public double getLeftMargin()
	{
		return format.getImageableX() / 72;
	}

	public double getTopMargin()
	{
		return format.getImageableY() / 72;
	}

	public double getRightMargin()
	{
		// The right margin is what the left margin and the printable width leave of the page
		// width: 612 - 72 - 468 = 72 points, one inch.
		return (format.getWidth() - format.getImageableX() - format.getImageableWidth()) / 72;
	}

	public double getBottomMargin()
	{
		return (format.getHeight() - format.getImageableY() - format.getImageableHeight()) / 72;
	}
}
