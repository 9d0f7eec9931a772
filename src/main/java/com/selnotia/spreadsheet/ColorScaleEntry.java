package com.selnotia.spreadsheet;

import com.selnotia.format.Color2;

/**
 * A threshold of a color scale with the color cells at that value get.
 */
public class ColorScaleEntry extends Threshold {
    private Color2 color;

    public ColorScaleEntry() {
    }

    public ColorScaleEntry(ColorScaleEntry other) {
        super(other);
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
