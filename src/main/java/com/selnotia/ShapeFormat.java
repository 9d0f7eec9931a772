package com.selnotia;

import com.selnotia.drawing.ShapeProperties;

/**
 * The fill and line of a shape, changed here and applied to the shape by ShapeObj.setFormat.
 * Colours are 0xRRGGBB.
 */
public class ShapeFormat {

    static final int FILL_COLOR = 0x181, LINE_COLOR = 0x1C0;

    private final ShapeProperties properties;
    private final short shapeType;

    ShapeFormat(ShapeProperties properties, short shapeType) {
        this.properties = properties;
        this.shapeType = shapeType;
    }

    /** the type the shape was handed out with */
    public short getShapeType() {
        return shapeType;
    }

    /** the fill colour, or -1 when the shape uses the default fill */
    public int getFillColor() {
        return color(FILL_COLOR);
    }

    public void setFillColor(int rgb) {
        properties.set(FILL_COLOR, toOfficeArt(rgb));
    }

    /** the line colour, or -1 when the shape uses the default line */
    public int getLineColor() {
        return color(LINE_COLOR);
    }

    public void setLineColor(int rgb) {
        properties.set(LINE_COLOR, toOfficeArt(rgb));
    }

    private int color(int id) {
        Integer value = properties.get(id);
        // a colour taken from a scheme or a palette entry has flags in its top byte
        return value == null || (value & 0xFF000000) != 0 ? -1 : toOfficeArt(value);
    }

    /** OfficeArt keeps red in the low byte: swaps red and blue */
    private static int toOfficeArt(int rgb) {
        return (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
    }
}
