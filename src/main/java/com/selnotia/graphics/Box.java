/*
 * Holds a rectangle as four int edges and derives its width and height from them. intersects
 * treats the edges as half-open.
 */
package com.selnotia.graphics;

/**
 * A rectangle given by its four edges, in device units.
 */
public class Box {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Box()
    {
    }

    public Box(int left, int top, int right, int bottom)
    {
        set(left, top, right, bottom);
    }

    public final void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * whether the two boxes share some area; edges that only touch do not count
     */
    public final boolean intersects(Box other)
    {
        // Boxes (0,0,10,10) and (10,0,20,10) only touch, so this gives false for them.
        return left < other.right && other.left < right && top < other.bottom && other.top < bottom;
    }

    public final int width()
    {
        // Negative when right lies left of left; nothing keeps the edges in order.
        return right - left;
    }

    public final int height()
    {
        return bottom - top;
    }
}
