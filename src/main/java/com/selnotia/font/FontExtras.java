/*
 * Caches the metrics of one Font2. refresh compares the font's name, style bits and height with
 * those last measured, and measures again only on a change, asking AWT for the line metrics and
 * bounds of the digit zero. The getters do not refresh, so refresh must run first after the font
 * changes.
 */
package com.selnotia.font;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * The measures of a font at 96 dots per inch: ascent, descent and the width of the digit zero, in
 * pixels. They are taken again from the font whenever its name, height or style has changed.
 */
public class FontExtras
{
	private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

	private final Font2 owner;

	private String measuredName;
	/**
	 * These start at -1, and the name at null, so the first refresh always measures.
	 */
	private int measuredHeight = -1;
	private int measuredStyle = -1;

	private float ascent;
	private float descent;
	private float zeroWidth;

	public FontExtras(Font2 owner)
	{
		this.owner = owner;
	}

	/** Measures the owning font again if it no longer is the font last measured. */
	public void refresh()
	{
		// A font without a name is measured as the logical sans-serif font.
		String name = owner.getFontName() == null ? Font.SANS_SERIF : owner.getFontName();
		int style = (owner.isBold() ? Font.BOLD : 0) | (owner.isItalic() ? Font.ITALIC : 0);
		int height = owner.getHeight();
		if (height == measuredHeight && style == measuredStyle && name.equals(measuredName))
			return;
		measuredName = name;
		measuredHeight = height;
		measuredStyle = style;
		// height is in twips: 1/20 point, and a point is 96/72 pixels
		float pixels = height * 96f / 1440f;
		// For example, 220 twips give 220 × 96 / 1440 ≈ 14.67 pixels. A zero or negative height
		// sets all measures to zero.
		if (pixels <= 0)
		{
			ascent = descent = zeroWidth = 0;
			return;
		}
		try
		{
			// The font is made at size 1 and then derived to the fractional pixel size, because
			// the constructor takes only whole sizes.
			Font font = new Font(name, style, 1).deriveFont(pixels);
			LineMetrics lm = font.getLineMetrics("0", RENDER_CONTEXT);
			Rectangle2D r = font.getStringBounds("0", RENDER_CONTEXT);
			ascent = lm.getAscent();
			descent = lm.getDescent();
			zeroWidth = (float) r.getWidth();
		}
		catch (Throwable t)
		{
			// without fonts on the machine the usual proportions of a sans-serif face are taken
			ascent = pixels * 0.905f;
			descent = pixels * 0.212f;
			zeroWidth = pixels * 0.556f;
		}
	}

	public float getAscent()
	{
		return ascent;
	}

	public float getDescent()
	{
		return descent;
	}

	/** Height of a line of text: ascent plus descent. */
	public float getLineHeight()
	{
		return ascent + descent;
	}

	public float getZeroWidth()
	{
		return zeroWidth;
	}

	public void copyFrom(FontExtras other)
	{
		// The cache key is copied too, so this object measures again only when its own owner's
		// font differs from the copied one.
		measuredName = other.measuredName;
		measuredHeight = other.measuredHeight;
		measuredStyle = other.measuredStyle;
		ascent = other.ascent;
		descent = other.descent;
		zeroWidth = other.zeroWidth;
	}

	/** 0 when both give the same measures, 1 otherwise. */
	public int compare(FontExtras other)
	{
		// Only the measures are compared, not the font they came from.
		return ascent == other.ascent && descent == other.descent && zeroWidth == other.zeroWidth ? 0 : 1;
	}
}
