package com.selnotia.format;

import com.selnotia.model.ColorRef;

/**
 * A color of a format: a palette index and the RGB value it stands for.
 */
public class Color2 extends ColorRef
{
    public Color2(int index)
    {
        super(index);
    }

    public Color2(int index, int rgb)
    {
        super(index, rgb);
    }

    /** A color of its own with the same index and RGB, so the copy can change without touching <code>c</code>. */
    public static Color2 copyOf(Color2 c)
    {
        return c == null ? null : new Color2(c.getIndex() & 0xFF, c.getRgb());
    }

    /** The color value as the API gives it. */
    public int getValue()
    {
        return getRgb();
    }

    public boolean sameAs(ColorRef other)
    {
        return equals(other);
    }
}
