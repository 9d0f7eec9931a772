package com.selnotia.format;

import com.selnotia.paint.Graphics2;
import com.selnotia.util.LockingContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

/**
 * A surface that sheets, shapes and charts draw on. Coordinates are logical pixels (the screen's
 * 96 per inch at zoom 100); the target scales them to its device by its resolution and zoom.
 * Targets are pooled by their painter, linked through {@link #next}.
 */
public abstract class DrawTarget
{
	/** The next free target in the pool of the painter that handed this one out. */
	public DrawTarget next;

	public static final int LOGICAL_DPI = 96;

	protected int zoom = 100;
	protected int dpiX = LOGICAL_DPI, dpiY = LOGICAL_DPI;
	protected int mode;
	protected short renderMode;
	protected short textMode;
	protected int textAlignment;

	/** Binds this target to the graphics of a component for the painter <code>owner</code>. */
	public abstract void attach(Component c, Graphics g, Graphics2 owner, boolean inactive, LockingContext cx);

	/** Drops the graphics this target draws on and returns it to its first state. */
	public void reset()
	{
		zoom = 100;
		dpiX = dpiY = LOGICAL_DPI;
		mode = 0;
		renderMode = 0;
		textMode = 0;
		textAlignment = 0;
	}

	/** The painter this target draws for. */
	public abstract Graphics2 getGraphics();

	/** The target this one draws through, when it wraps another. */
	protected DrawTarget inner;

	/** Whether this target draws through another one. */
	public boolean isWrapped()
	{
		return inner != null;
	}

	// ---- state ----

	public int getZoom()
	{
		return zoom;
	}

	/** Sets the zoom in percent. */
	public void setZoom(int zoom)
	{
		this.zoom = zoom <= 0 ? 100 : zoom;
		updateTransform();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/** 1 draws in black and white only. */
	public short getRenderMode()
	{
		return renderMode;
	}

	public void setRenderMode(short renderMode)
	{
		this.renderMode = renderMode;
	}

	public short getTextMode()
	{
		return textMode;
	}

	public void setTextMode(short textMode)
	{
		this.textMode = textMode;
	}

	/** 0 left, 1 centre, 2 right: where {@link #drawText(String, int, int)} puts the text at x. */
	public void setTextAlignment(int align)
	{
		this.textAlignment = align;
	}

	public int getTextAlignment()
	{
		return textAlignment;
	}

	// ---- resolution and units ----

	public int getDpi()
	{
		return dpiX;
	}

	public int getDpiX()
	{
		return dpiX;
	}

	public int getDpiY()
	{
		return dpiY;
	}

	public int getLogicalDpiX()
	{
		return LOGICAL_DPI;
	}

	public int getLogicalDpiY()
	{
		return LOGICAL_DPI;
	}

	/** Sets the device resolution in dots per inch. */
	public void setDpi(int x, int y)
	{
		dpiX = x;
		dpiY = y;
		updateTransform();
	}

	/** The factor from logical to device units. */
	public double getDeviceScale(boolean vertical)
	{
		return (vertical ? dpiY : dpiX) / (double) LOGICAL_DPI * zoom / 100.0;
	}

	/** Points (1/72 inch) in logical units. */
	public int pointsToX(int points)
	{
		return (int) Math.round(points * (double) LOGICAL_DPI / 72.0);
	}

	public int pointsToY(int points)
	{
		return pointsToX(points);
	}

	/** Twips (1/1440 inch) in logical units. */
	public int twipsToX(int twips)
	{
		return (int) Math.round(twips * (double) LOGICAL_DPI / 1440.0);
	}

	public int twipsToY(int twips)
	{
		return twipsToX(twips);
	}

	/** Device pixels in logical units, at least 1 for a positive count. */
	public int pixelsToX(int pixels)
	{
		return devicePixels(pixels, false);
	}

	public int pixelsToY(int pixels)
	{
		return devicePixels(pixels, true);
	}

	/** Device pixels in logical units along one axis. */
	public int scale(int pixels, boolean vertical)
	{
		return devicePixels(pixels, vertical);
	}

	private int devicePixels(int pixels, boolean vertical)
	{
		int v = (int) Math.round(pixels / getDeviceScale(vertical));
		return pixels > 0 && v == 0 ? 1 : v;
	}

	/** Rebuilds the device transform after the zoom, resolution, origin or paint changed. */
	protected abstract void updateTransform();

	// ---- transform and clip ----

	public abstract void translate(int dx, int dy);

	/** The transform applied on top of the origin, a copy. */
	public abstract Paint getPaint();

	public abstract void setPaint(Paint paint);

	/** Saves the transform, clip, colours, font and line; {@link #restore()} brings them back. */
	public abstract void save();

	public abstract void restore();

	/** Restores every state still saved. */
	public abstract void finish();

	/** Replaces the clip by the rectangle. */
	public abstract void setClip(ShapeStyle clip);

	/** Cuts the clip down to the rectangle. */
	public abstract void clipTo(ShapeStyle clip);

	/** The bounds of the clip, or null when nothing clips. */
	public abstract ShapeStyle getClip();

	// ---- colours, lines, fonts ----

	public abstract void setFillColor(Color c);

	public abstract void setLineColor(Color c);

	public abstract void setTextColor(Color c);

	/** Sets the line width in logical units and its dash pattern (null for a solid line). */
	public abstract void setStroke(float width, float[] dash);

	/** Draws lines with the line colour, or fills with the fill colour, from now on. */
	public abstract void beginStroke();

	public abstract void beginFill();

	public abstract void setFont(Font font);

	public abstract Font getFont();

	public String getFontName()
	{
		Font f = getFont();
		return f == null ? null : f.getFamily();
	}

	public abstract int getTextWidth(String text);

	public abstract int getAscent();

	public abstract int getDescent();

	public int getFontHeight()
	{
		return getAscent() + getDescent();
	}

	// ---- drawing ----

	public abstract void fillRect(int x, int y, int w, int h);

	public abstract void drawRectangle(int x, int y, int w, int h);

	public abstract void drawLine(int x1, int y1, int x2, int y2);

	public abstract void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle);

	/** Fills the polygon with the fill colour, or outlines it with the line while stroking. */
	public abstract void fillPath(PathGeometry path);

	/** Draws text with its baseline at y, placed at x by the text alignment. */
	public abstract void drawText(String text, int x, int y);

	/** Draws an image into the rectangle. */
	public abstract void drawImage(java.awt.Image img, int x, int y, int w, int h);
}
