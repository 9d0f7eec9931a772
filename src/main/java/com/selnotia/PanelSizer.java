/*
 * Each attach to a component also sets the drawing resolution to the screen's dots per inch. It
 * falls back to the logical resolution when there is no screen or the toolkit fails. getBaseSize
 * gives the width a component is drawn at.
 */
package com.selnotia;

import com.selnotia.paint.Graphics2;
import com.selnotia.render.CanvasContext;
import com.selnotia.util.LockingContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * The draw target a painter hands out for a component's graphics: it draws at the resolution of
 * the screen the component shows on.
 */
public class PanelSizer extends CanvasContext
{
	public PanelSizer()
	{
	}

	@Override
	public void attach(Component c, Graphics g, Graphics2 owner, boolean inactive, LockingContext cx)
	{
		super.attach(c, g, owner, inactive, cx);
		int dpi = screenDpi();
		// Set after super.attach, so the screen resolution is what applies once attach returns.
		setDpi(dpi, dpi);
	}

	/** The resolution of the screen, or the logical resolution without one. */
	static int screenDpi()
	{
		if (GraphicsEnvironment.isHeadless())
			return LOGICAL_DPI;
		try
		{
			return Toolkit.getDefaultToolkit().getScreenResolution();
		}
		catch (Throwable t)
		{
			return LOGICAL_DPI;
		}
	}

	/**
	 * The full width a component is drawn at: its width once laid out, else its preferred width.
	 */
	public static int getBaseSize(Component c)
	{
		if (c.getWidth() > 0)
			return c.getWidth();
		Dimension d = c.getPreferredSize();
		// A missing preferred size gives 0.
		return d == null ? 0 : d.width;
	}
}
