/*
 * Keeps its own packed ARGB int and bases getRGB, hashCode and equals on it, so set and copyFrom
 * change what the key compares as without creating a new object.
 */
package com.selnotia;

import java.awt.Color;

/**
 * A colour whose value can be set again, so that one instance serves as the probe for looking
 * up cached colours and the cached copies are made from it.
 */
class ColorKey extends Color
{
	private int argb;

	ColorKey()
	{
		super(0, 0, 0, 0);
	}

	ColorKey(int r, int g, int b, int a)
	{
		super(r, g, b, a);
		set(r, g, b, a);
	}

	/** Sets the value from its channels, each 0 to 255. */
	void set(int r, int g, int b, int a)
	{
		// Each channel is masked to 8 bits; r 0x12, g 0x34, b 0x56, a 0xFF packs to 0xFF123456.
		argb = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
	}

	void copyFrom(ColorKey other)
	{
		argb = other.argb;
	}

	@Override
	public int getRGB()
	{
		return argb;
	}

	@Override
	public int hashCode()
	{
		return argb;
	}

	@Override
	public boolean equals(Object o)
	{
		// Any Color whose getRGB gives the same value counts as equal.
		return o instanceof Color && ((Color) o).getRGB() == argb;
	}
}
