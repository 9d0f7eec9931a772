/*
 * An immutable colour value; two colours are equal only when both the RGB value and the palette
 * index match.
 */
package com.selnotia.font;

/**
 * A colour as an RGB value (0xRRGGBB) together with its index in the book palette, or -1 when it
 * has none.
 */
public class Color
{
	public final int rgb;
	public final int index;

	public Color(int rgb)
	{
		this(rgb, -1);
	}

	public Color(int rgb, int index)
	{
		// Only the low 24 bits are kept, so 0xFF336699 becomes 0x336699 and getRed gives 0x33.
		this.rgb = rgb & 0xFFFFFF;
		this.index = index;
	}

	public final int getRed()
	{
		return rgb >> 16 & 0xFF;
	}

	public final int getGreen()
	{
		return rgb >> 8 & 0xFF;
	}

	public final int getBlue()
	{
		return rgb & 0xFF;
	}

	public final boolean hasIndex()
	{
		return index >= 0;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Color && ((Color) other).rgb == rgb && ((Color) other).index == index;
	}

	@Override
	public int hashCode()
	{
		return rgb * 31 + index;
	}
}
