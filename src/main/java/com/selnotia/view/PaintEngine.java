/*
 * Base for drawable content that keeps a valid flag over its layout: invalidate and release clear
 * the flag, and validate, which prepare also runs, calls layout only while the flag is clear and
 * then sets it. A subclass supplies layout, paint and print. The engine registers itself as the
 * renderer of its Graphics2 when that slot is still empty.
 */
package com.selnotia.view;

import com.selnotia.format.DrawTarget;
import com.selnotia.paint.Graphics2;
import com.selnotia.print.PrintHints;

/**
 * What a painter draws: a sheet, a chart or a drawing. The painter ({@link #getDelegate()}) hands
 * it draw targets; the engine lays out its content in {@link #prepare()} and {@link #validate()}
 * and paints it.
 */
public abstract class PaintEngine
{
	protected Graphics2 delegate;
	protected PrintHints host;
	/** The book whose content the engine draws, if it draws a book's. */
	protected com.selnotia.ss.Workbook owner;
	private boolean valid;

	protected PaintEngine(Graphics2 delegate)
	{
		this.delegate = delegate;
		// An engine made later for the same painter leaves the first engine as the renderer; a
		// null painter is allowed.
		if (delegate != null && delegate.renderer == null)
			delegate.renderer = this;
	}

	/** The painter that draws this engine. */
	public Graphics2 getDelegate()
	{
		return delegate;
	}

	public com.selnotia.ss.Workbook getOwner()
	{
		return owner;
	}

	/** Binds the object through which the engine's settings and views are reached. */
	public void attachHost(PrintHints host)
	{
		this.host = host;
	}

	public PrintHints getHost()
	{
		return host;
	}

	/** Marks the layout obsolete; the next {@link #validate()} lays out again. */
	public void invalidate()
	{
		valid = false;
	}

	public boolean isValid()
	{
		return valid;
	}

	/** Lays out the content if the layout is obsolete. */
	public void validate()
	{
		if (!valid)
		{
			layout();
			// The flag is set only after layout returns, so a layout that throws leaves the engine
			// invalid, and the next validate tries again.
			valid = true;
		}
	}

	/** Gets the engine ready for drawing: brings the layout up to date. */
	public void prepare()
	{
		validate();
	}

	/** Drops what the engine keeps for drawing; the next paint lays out again. */
	public void release()
	{
		invalidate();
	}

	/** Lays out the content. */
	protected abstract void layout();

	/** Paints the part of the content inside the rectangle. */
	public abstract void paint(DrawTarget target, int x, int y, int w, int h);

	/** Paints the part of the content inside the rectangle as it prints. */
	public abstract void print(DrawTarget target, int x, int y, int w, int h);
}
