/*
 * Holds an offset point together with an extent and a move, all public ints that callers set
 * directly or through set and setSize. No method here reads width, height, dx or dy.
 */
package com.selnotia.format;

/**
 * A point of a chart element given as an offset from where the element would be placed.
 */
public class PaintGroup {

    public int x;
    public int y;
    /** an extent that goes with the point */
    public int width;
    public int height;
    /** a move from the point */
    public int dx;
    public int dy;

    public PaintGroup()
    {
    }

    public PaintGroup(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
