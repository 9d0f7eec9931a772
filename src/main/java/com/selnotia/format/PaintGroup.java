package com.selnotia.format;

/**
 * A point of a chart element given as an offset from where the element would be placed.
 */
public class PaintGroup {

    public int x;
    public int y;

    public PaintGroup()
    {
    }

    public PaintGroup(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
