/*
 * Holds a chart area's fill settings and turns them into a FillPaint. Setting a colour, pattern,
 * gradient or gradient XML clears the automatic flag, so the explicit settings take effect in
 * getPaint. setAuto can turn the flag back on without touching them. hasGradient checks that the
 * stored gradient bytes are a chain of records of the two accepted types covering the array
 * exactly.
 */
package com.selnotia.chart;

import com.selnotia.format.Color2;
import com.selnotia.format.FillPaint;
import com.selnotia.model.ColorRef;

/**
 * The fill of a chart area: pattern (0 none, 1 solid, 2 and up the hatch patterns), foreground
 * and background colours, the automatic and inverted-if-negative flags, and an optional picture
 * that fills the area instead.
 */
public class AreaFormat {

    private Color2 foreground = new Color2(ColorRef.AUTO_FOREGROUND);
    private Color2 background = new Color2(ColorRef.AUTO_BACKGROUND);
    /**
     * Starts solid, but auto is also true, so getPaint ignores the pattern until a setter clears
     * auto.
     */
    private short pattern = 1;
    private boolean auto = true;
    private boolean inverted;
    private byte[] picture;
    private byte[] gradient;
    private String gradientXml;

    public Color2 getForeground()
    {
        return foreground;
    }

    public void setForeground(Color2 color)
    {
        foreground = color;
        auto = false;
    }

    public Color2 getBackground()
    {
        return background;
    }

    public void setBackground(Color2 color)
    {
        background = color;
        auto = false;
    }

    public short getPattern()
    {
        return pattern;
    }

    public void setPattern(int pattern)
    {
        this.pattern = (short)pattern;
        auto = false;
    }

    public boolean isAuto()
    {
        return auto;
    }

    public void setAuto(boolean auto)
    {
        this.auto = auto;
    }

    /** True when negative values are filled with the colours swapped. */
    public boolean isInverted()
    {
        return inverted;
    }

    public void setInverted(boolean inverted)
    {
        this.inverted = inverted;
    }

    /** The paint the area is filled with: the automatic fill, none, or the pattern in its two colours. */
    public FillPaint getPaint()
    {
        FillPaint paint = new FillPaint();
        // Auto wins over every explicit setting; the pattern and colours are used only when auto
        // is false.
        if (auto)
            paint.setAuto(true);
        else
            paint.configure(pattern, 0xFF000000 | foreground.getRgb(), 0xFF000000 | background.getRgb(), false);
        return paint;
    }

    public boolean hasPicture()
    {
        return picture != null && picture.length > 0;
    }

    /** The image (PNG or JPEG file bytes) of a picture fill, null for a plain fill. */
    public byte[] getPicture()
    {
        return picture;
    }

    public void setPicture(byte[] image)
    {
        picture = image;
    }

    /** No fill at all. */
    public void setNone()
    {
        setPattern(0);
    }

    /** A solid or patterned fill in the given colours. */
    public void setColors(Color2 fore, Color2 back)
    {
        setForeground(fore);
        setBackground(back);
        // A fill set to none becomes solid once colours are given, and any other pattern is kept.
        // The setters have already cleared auto.
        if (pattern == 0)
            pattern = 1;
    }

    /** Takes every setting of <code>src</code>. */
    public void copy(AreaFormat src)
    {
        // Colour objects and the picture and gradient arrays are shared with src, not duplicated.
        foreground = src.foreground;
        background = src.background;
        pattern = src.pattern;
        auto = src.auto;
        inverted = src.inverted;
        picture = src.picture;
        gradient = src.gradient;
        gradientXml = src.gradientXml;
    }

    /** The gradient of a gradient fill as the OfficeArt property table of the file gives it, or null. */
    public byte[] getGradient()
    {
        return gradient;
    }

    /**
     * True when the gradient is whole: OfficeArt property tables (0xF00B, 0xF122) filling it to
     * its end, as a fill read from a single record gives it.
     */
    public boolean hasGradient()
    {
        int pos = 0;
        // Each record has an 8-byte header, with the type in bytes 2-3 and the body length in
        // bytes 4-7, both little-endian; pos jumps over the header and the body.
        while (gradient != null && pos + 8 <= gradient.length) {
            int type = (gradient[pos + 2] & 0xFF) | (gradient[pos + 3] & 0xFF) << 8;
            if (type != 0xF00B && type != 0xF122)
                return false;
            // For example, a header with body length 16 moves pos from 0 to 24, and a record of
            // another type ends the check with false.
            pos += 8 + ((gradient[pos + 4] & 0xFF) | (gradient[pos + 5] & 0xFF) << 8 | (gradient[pos + 6] & 0xFF) << 16 | (gradient[pos + 7] & 0xFF) << 24);
        }
        // The check fails for a null or empty array, for a last record that runs past the end, and
        // for trailing bytes shorter than a header.
        return pos > 0 && pos == gradient.length;
    }

    public void setGradient(byte[] properties)
    {
        gradient = properties;
        if (properties != null)
            auto = false;
    }

    /** The gradient of a gradient fill as the a:gradFill element of the xlsx file gives it, or null. */
    public String getGradientXml()
    {
        return gradientXml;
    }

    public void setGradientXml(String xml)
    {
        gradientXml = xml;
        if (xml != null)
            auto = false;
    }
}
