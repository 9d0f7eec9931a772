/*
 * Prints the container's area as a grid of page tiles numbered row by row. getPageCount and print
 * both recompute the grid from the page format, so they agree only while the container's size
 * stays the same between calls. Page indexes from the print system count from request.firstPage.
 */
package com.selnotia;

import com.selnotia.format.DrawTarget;
import com.selnotia.paint.PrintRequest;
import com.selnotia.paint.PrintResult;
import com.selnotia.util.LockingContext;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

/**
 * A print of what a sheet painter shows in its container: the container's area is cut into pages
 * of the imageable size of the page format (scaled to the page width when asked) and each page is
 * painted by the painter's engine while the painter's context is locked.
 */
class SheetPrintResult extends PrintResult
{
	private final Container container;
	private final SheetPainter painter;
	private final LockingContext context;

	SheetPrintResult(PrintRequest request, Container container, SheetPainter painter, LockingContext context, PrinterJob job)
	{
		super(request, job);
		this.container = container;
		this.painter = painter;
		this.context = context;
	}

	private double scale(PageFormat pf)
	{
		int w = Math.max(1, container.getWidth());
		// Fit to width only shrinks: a 1200-pixel container on a 468-point imageable width gives
		// 0.39, while a narrower one stays at 1.0.
		return request.fitToWidth ? Math.min(1.0, pf.getImageableWidth() / w) : 1.0;
	}

	/** The number of pages across and down. */
	private int[] pages(PageFormat pf)
	{
		double s = scale(pf);
		int across = (int) Math.ceil(container.getWidth() * s / pf.getImageableWidth());
		int down = (int) Math.ceil(container.getHeight() * s / pf.getImageableHeight());
		return new int[]{Math.max(1, across), Math.max(1, down)};
	}

	/** The requested pages among those the container's area is cut into. */
	@Override
	public int getPageCount(PageFormat pf)
	{
		int[] n = pages(pf);
		// A negative lastPage means through the last tile; 6 tiles with firstPage 2 and lastPage
		// -1 give 4 pages.
		int last = request.lastPage < 0 ? n[0] * n[1] - 1 : Math.min(request.lastPage, n[0] * n[1] - 1);
		return Math.max(0, last - request.firstPage + 1);
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex)
	{
		int[] n = pages(pf);
		int page = pageIndex + request.firstPage;
		if (pageIndex < 0 || page >= n[0] * n[1] || !request.includes(page) || painter.renderer == null)
			return Printable.NO_SUCH_PAGE;
		double s = scale(pf);
		// Tile size in container pixels is the imageable size divided by the scale.
		int pw = (int) Math.floor(pf.getImageableWidth() / s), ph = (int) Math.floor(pf.getImageableHeight() / s);
		int col = page % n[0], row = page / n[0];
		java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.scale(s, s);
		// The graphics are translated to the imageable area, scaled, then shifted to bring this
		// tile to the origin, and the clip in container coordinates cuts off the neighbouring
		// tiles.
		g2.translate(-col * pw, -row * ph);
		g2.clipRect(col * pw, row * ph, pw, ph);
		// Painting runs with the context locked to this thread, and the lock is released even when
		// painting fails.
		if (context != null)
			context.lockCurrentThread();
		try
		{
			DrawTarget target = painter.obtainState(g2);
			painter.renderer.paint(target, col * pw, row * ph, pw, ph);
			painter.release(target);
		}
		finally
		{
			if (context != null)
				context.unlockCurrentThread();
			g2.dispose();
		}
		pagesPrinted++;
		return Printable.PAGE_EXISTS;
	}
}
