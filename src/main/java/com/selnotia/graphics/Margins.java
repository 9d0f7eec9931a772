/*
 * Holds four int distances, set together through set; nothing here checks them or derives anything
 * from them.
 */
package com.selnotia.graphics;

/**
 * Space kept free on the four sides of a view, in device units.
 */
public class Margins
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
