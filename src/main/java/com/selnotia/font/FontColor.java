/*
 * Extends ColorRef with a copy helper and an equality check under another name.
 */
package com.selnotia.font;

import com.selnotia.model.ColorRef;

/**
 * The color of a font: a palette index and the RGB value it stands for.
 */
public class FontColor extends ColorRef
{
	public FontColor(int index)
	{
		super(index);
	}

	public FontColor(int index, int rgb)
	{
		super(index, rgb);
	}

	/** A color of its own with the same index and RGB, so the copy can change without touching <code>c</code>. */
	public static FontColor copyOf(FontColor c)
	{
		// Only the low eight bits of the index are kept, so an index of -1 comes back as 255.
		return c == null ? null : new FontColor(c.getIndex() & 0xFF, c.getRgb());
	}

	public boolean sameAs(ColorRef other)
	{
		return equals(other);
	}
}
