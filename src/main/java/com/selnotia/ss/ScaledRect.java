/*
 * Holds an axis-aligned rectangle as two corners; after set, x1 and y1 are never larger than x2
 * and y2, so width and height are never negative.
 */
package com.selnotia.ss;

/**
 * A rectangle in the scaled units of a sheet view, given by two opposite corners.
 */
public class ScaledRect {

    public double x1;
    public double y1;
    public double x2;
    public double y2;

    public ScaledRect()
    {
    }

    /**
     * sets the corners; the first is made the top left one
     */
    public void set(double x1, double y1, double x2, double y2)
    {
        this.x1 = Math.min(x1, x2);
        this.y1 = Math.min(y1, y2);
        this.x2 = Math.max(x1, x2);
        this.y2 = Math.max(y1, y2);
    }

    public double getWidth()
    {
        return x2 - x1;
    }

    public double getHeight()
    {
        return y2 - y1;
    }
}
