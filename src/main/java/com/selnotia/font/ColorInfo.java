/*
 * Holds one DrawingML colour: a fixed RGB value and a modifier map that callers fill after
 * construction. The EnumMap keeps the modifiers in the order ColorModifier declares them.
 */
package com.selnotia.font;

import java.util.EnumMap;

/** A colour read from a DrawingML colour element: its RGB value and the modifiers given with it. */
public class ColorInfo
{
	private final int rgb;
	/** the value of each modifier the element gives (an Integer, in 1/1000 of a percent) */
	public final EnumMap<ColorModifier, Object> modifiers = new EnumMap<ColorModifier, Object>(ColorModifier.class);

	public ColorInfo(int rgb)
	{
		this.rgb = rgb;
	}

	/** the colour as 0xRRGGBB, or -1 when the element gives none */
	public int getRgb()
	{
		return rgb;
	}
}
