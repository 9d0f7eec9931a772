/*
 * Extends the model colour reference with what format code needs. copyOf makes a copy that no
 * longer affects the original. getColor gives an AWT colour that keeps alpha only when the top
 * byte is set. isAuto and isIndexed test for the automatic indexes and for a plain palette colour
 * whose RGB equals its index's built-in default.
 */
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

    /** A color of its own with the index and RGB of <code>other</code>. */
    public Color2(ColorRef other)
    {
        super(other);
    }

    /** The RGB value rgb, kept with the nearest palette index, as the file readers give them. */
    public Color2(int rgb, int index)
    {
        // The parameter order flips here: rgb comes first, and the parent receives the index
        // first.
        super(index, rgb);
    }

    /** A color of its own with the same index and RGB, so the copy can change without touching <code>c</code>. */
    public static Color2 copyOf(Color2 c)
    {
        // getIndex gives a byte, so without the mask index 200 would read as -56.
        return c == null ? null : new Color2(c.getRgb(), c.getIndex() & 0xFF);
    }

    /** The color value as the API gives it. */
    public int getValue()
    {
        return getRgb();
    }

    /** Sets the color value (the RGB with alpha) and keeps the index. */
    public void setValue(int value)
    {
        setRgb(value);
    }

    public boolean sameAs(ColorRef other)
    {
        return equals(other);
    }

    public boolean isSameAs(Color2 other)
    {
        return equals(other);
    }

    /** Whether this is one of the automatic colors (palette index 64 or 65). */
    public boolean isAuto()
    {
        int index = getIndex() & 0xFF;
        return index == AUTO_FOREGROUND || index == AUTO_BACKGROUND;
    }

    /** The color as AWT gives it; an RGB without alpha is opaque. */
    public java.awt.Color getColor()
    {
        int rgb = getRgb();
        // Alpha is kept only when the top byte is not zero, so 0x00FF0000 gives opaque red rather
        // than a fully transparent colour.
        return new java.awt.Color(rgb, (rgb >>> 24) != 0);
    }

    /** Whether this is a plain palette color: its RGB is what its palette index gives in a new book. */
    public boolean isIndexed()
    {
        // An automatic colour never counts as indexed, even when its RGB matches the default.
        return !isAuto() && getRgb() == defaultRgb(getIndex() & 0xFF);
    }
}
