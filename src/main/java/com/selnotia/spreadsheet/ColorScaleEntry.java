/*
 * Pairs a threshold with the color cells at that value get; duplicate copies it through the
 * Threshold copy constructor.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.Color2;

/**
 * A threshold of a color scale with the color cells at that value get.
 */
public class ColorScaleEntry extends Threshold {
    private Color2 color;

    /** An entry with the automatic color until a color is read for it. */
    public ColorScaleEntry() {
        color = new Color2(Color2.AUTO_FOREGROUND);
    }

    public ColorScaleEntry(ColorScaleEntry other) {
        super(other);
        // The color is copied rather than shared, so changing one entry's color leaves the other
        // entry's color alone.
        this.color = Color2.copyOf(other.color);
    }

    public Color2 getColor() {
        return color;
    }

    public void setColor(Color2 color) {
        this.color = color;
    }

    @Override
    public Threshold duplicate() {
        return new ColorScaleEntry(this);
    }
}
