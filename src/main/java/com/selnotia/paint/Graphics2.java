/*
 * Binds a painter to a paint engine and the settings host, and tracks surface size, disposal and a
 * nesting busy count. Size changes and repaint requests invalidate the engine as a whole, and
 * reset or dispose release it. A locking context guards drawing: it is given in the constructor or
 * setter, or created lazily, and checkInterrupted gives up its lock when the current thread owns
 * it. Subclasses supply transforms, draw targets and printing, and the style hooks route through
 * getCellStyle so that one override covers both.
 */
package com.selnotia.paint;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.Paint;
import com.selnotia.format.ShapeStyle;
import com.selnotia.print.PrintHints;
import com.selnotia.render.CellModel;
import com.selnotia.render.CellStyle;
import com.selnotia.util.LockingContext;
import com.selnotia.view.PaintEngine;

import java.awt.print.PrinterJob;

/**
 * A painter: it hands draw targets to the engine that draws a sheet, chart or drawing
 * ({@link #renderer}), and keeps the size of the surface drawn on.
 */
public abstract class Graphics2
{
	/** The size of the surface in pixels. */
	public int width, height;

	/** The engine this painter draws. */
	public PaintEngine renderer;

	/** The host of the engine's settings. */
	protected PrintHints origin;

	/**
	 * Volatile because isReady and isDisplayable read it without taking the painter's lock.
	 */
	protected volatile boolean disposed;

	private LockingContext context;
	/**
	 * Nesting depth of setBusy(true) calls, read and changed only while holding the lock on this.
	 */
	private int busy;

	protected Graphics2()
	{
	}

	protected Graphics2(LockingContext context)
	{
		this.context = context;
	}

	/**
	 * The context whose lock guards the painter while it draws; its resolution sizes fonts. A
	 * painter given none makes a session context of its own on first use.
	 */
	public synchronized LockingContext getLockingContext()
	{
		// Created under the lock, so concurrent first callers get the same context; after dispose
		// this returns null when none was set.
		if (context == null && !disposed)
			context = new LockingContext();
		return context;
	}

	public void setLockingContext(LockingContext context)
	{
		this.context = context;
	}

	/** Binds the engine that this painter draws and the host of its settings. */
	public void setOrigin(PaintEngine renderer, PrintHints origin)
	{
		this.renderer = renderer;
		this.origin = origin;
	}

	/** The book the engine draws, whose palette and fonts the painter uses. */
	public com.selnotia.ss.Workbook getOwner()
	{
		return renderer != null ? renderer.getOwner() : null;
	}

	public PrintHints getOrigin()
	{
		return origin;
	}

	/** Marks the painter busy (a paint or print runs) or not; calls nest. */
	public void setBusy(boolean on)
	{
		synchronized (this)
		{
			// An unmatched setBusy(false) leaves the count at zero instead of making it negative,
			// so one later setBusy(true) still marks the painter busy.
			if (on)
				busy++;
			else if (busy > 0)
				busy--;
		}
	}

	public synchronized boolean isBusy()
	{
		return busy > 0;
	}

	/** Whether the painter has an engine to draw and has not been disposed. */
	public boolean isReady()
	{
		return !disposed && renderer != null;
	}

	/** Whether the surface can be shown: a positive size and not disposed. */
	public boolean isDisplayable()
	{
		return !disposed && width > 0 && height > 0;
	}

	/** Sets the rectangle of the surface; the engine lays out again for a new size. */
	public void setBounds(int x, int y, int width, int height)
	{
		// Setting the same size again is a no-op and triggers no new layout; x and y are never
		// stored.
		if (this.width != width || this.height != height)
		{
			this.width = width;
			this.height = height;
			sizeChanged();
		}
	}

	/** Called after the size changed. */
	protected void sizeChanged()
	{
		if (renderer != null)
			renderer.invalidate();
	}

	/** Asks for the rectangle of the surface to be painted again. */
	public void repaint(int x, int y, int width, int height)
	{
		// The rectangle is ignored: the whole engine is invalidated, so a partial repaint costs as
		// much as a full one.
		if (renderer != null)
			renderer.invalidate();
	}

	/** Brings what is shown up to date with the engine. */
	public void refresh()
	{
		repaint(0, 0, width, height);
	}

	/** Drops what the engine laid out, so that the next paint starts afresh. */
	public void reset()
	{
		if (renderer != null)
			renderer.release();
	}

	/**
	 * Ends a paint that locked the context: gives up the lock held by this thread and lets
	 * another thread waiting for it run.
	 */
	protected void checkInterrupted()
	{
		// The field is read once, so a concurrent setLockingContext cannot swap the context
		// between the ownership test and the unlock.
		LockingContext c = context;
		// a paint that never locked leaves nothing to give up
		if (c != null && c.isOwnedByCurrentThread())
			c.unlockCurrentThread();
	}

	/** Lets go of the engine and the context. */
	public void dispose()
	{
		// The flag is set before the release, so isReady already reports false while the engine is
		// being let go.
		disposed = true;
		if (renderer != null)
			renderer.release();
		renderer = null;
		origin = null;
	}

	public boolean isDisposed()
	{
		return disposed;
	}

	/** A new, identity transform for a draw target of this painter. */
	public abstract Paint newPaint();

	/** A new, identity transform for laying out a drawing object drawn by this painter. */
	public Paint createTransform()
	{
		// Subclasses override only newPaint; transforms for drawing objects come from the same
		// source.
		return newPaint();
	}

	/** A draw target on the painter's own surface, or null when it cannot draw now. */
	public abstract DrawTarget beginDraw();

	/** Gives back a target from {@link #beginDraw()}. */
	public abstract void endDraw(DrawTarget target);

	/** Prints the painter's content through the printer job. */
	public abstract PrintResult print(PrintRequest request, PrinterJob job);

	/** The graphics state a drawing object is painted with over the bounds given. */
	public CellStyle getCellStyle(CellModel range, ShapeStyle overlay)
	{
		return new CellStyle(range, overlay);
	}

	/** The graphics state of a drawing object laid out over the bounds given. */
	public CellStyle createStyle(CellModel range, ShapeStyle bounds)
	{
		// Goes through getCellStyle, so a subclass that overrides that method also changes the
		// styles made here.
		return getCellStyle(range, bounds);
	}
}
