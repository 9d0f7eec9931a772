/*
 * A plain mutable font description with getters and setters; height is in twips and size in
 * pixels. The copy constructor reads the other font through its getters, so a subclass's
 * overridden getters decide what is copied.
 */
package com.selnotia.model;

/**
 * The font of a run of text in a drawing's text body: name, height in twips, style and the pixel
 * size it is drawn with.
 */
public class TextFont
{
	protected String fontName;
	/**
	 * Height in twips, separate from size, which is in pixels; each has its own setter, and
	 * setting one never changes the other.
	 */
	protected int height;
	protected int size;
	protected boolean bold;
	protected boolean italic;
	protected boolean underline;
	protected boolean outline;

	public TextFont()
	{
	}

	/** A font with the values of <code>other</code>; a null <code>other</code> gives the empty font. */
	public TextFont(TextFont other)
	{
		// A null source leaves every field at its default: no name, zero sizes and no style.
		if (other != null)
		{
			fontName = other.getFontName();
			height = other.getHeight();
			size = other.getSize();
			bold = other.isBold();
			italic = other.isItalic();
			underline = other.isUnderline();
			outline = other.isOutline();
		}
	}

	public String getFontName()
	{
		return fontName;
	}

	public void setFontName(String s)
	{
		fontName = s;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int i)
	{
		height = i;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int i)
	{
		size = i;
	}

	public boolean isBold()
	{
		return bold;
	}

	public void setBold(boolean flag)
	{
		bold = flag;
	}

	public boolean isItalic()
	{
		return italic;
	}

	public void setItalic(boolean flag)
	{
		italic = flag;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	public void setUnderline(boolean flag)
	{
		underline = flag;
	}

	public boolean isOutline()
	{
		return outline;
	}

	public void setOutline(boolean flag)
	{
		outline = flag;
	}
}
