/*
 * Drives a printer job for one print request: run picks a page format, asks the subclass how many
 * pages that format yields, and hands the job a book of that many pages backed by this printable.
 * The job then calls print for each page, and run returns whatever those calls added to
 * pagesPrinted.
 */
package com.selnotia.paint;

import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * A print of a painter's content through a printer job: the job calls back {@link #print} for
 * each page, and {@link #run()} starts it.
 */
public abstract class PrintResult implements Printable
{
	protected final PrintRequest request;
	protected final PrinterJob job;
	protected int pagesPrinted;

	protected PrintResult(PrintRequest request, PrinterJob job)
	{
		this.request = request;
		this.job = job;
	}

	/** Hands this print to the job as its pages and prints; returns the number of pages printed. */
	public int run() throws PrinterException
	{
		// Reset first, so the result counts only the pages of this run even when the same object
		// is run again.
		pagesPrinted = 0;
		// With no format in the request, the job's default page is used, both for the page count
		// and for printing.
		PageFormat pf = request.format != null ? request.format : job.defaultPage();
		java.awt.print.Book pages = new java.awt.print.Book();
		// The page count is asked once, before printing starts, with the same format every page is
		// then printed with.
		pages.append(this, pf, getPageCount(pf));
		job.setPageable(pages);
		job.print();
		return pagesPrinted;
	}

	/** The number of pages this print has on pages of the format. */
	public abstract int getPageCount(PageFormat pf);

	public int getPagesPrinted()
	{
		return pagesPrinted;
	}
}
