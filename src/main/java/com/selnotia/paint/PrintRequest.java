/*
 * Holds the page format, page range and fit-to-width flag of one print, and tests whether a page
 * falls in the range.
 */
package com.selnotia.paint;

import java.awt.print.PageFormat;

/**
 * What a painter is asked to print: the page format, the pages (zero-based, inclusive; -1 for the
 * last page) and whether the content is scaled to the page width.
 */
public class PrintRequest
{
	public PageFormat format;
	public int firstPage;
	public int lastPage = -1;
	public boolean fitToWidth;

	public PrintRequest(PageFormat format)
	{
		this.format = format;
	}

	/** Whether the zero-based page is one of the requested pages. */
	public boolean includes(int page)
	{
		// A negative lastPage leaves the range open: with firstPage 2 and lastPage -1, page 5 is
		// included and page 1 is not.
		return page >= firstPage && (lastPage < 0 || page <= lastPage);
	}
}
