/*
 * Holds a rectangle as its top left corner and its size, with the right and bottom edges derived.
 * It tests it against points and other rectangles, moves, grows and unites it, and takes it from a
 * ShapeStyle's edges.
 */
package com.selnotia.graphics;

import com.selnotia.format.ShapeStyle;

/**
 * A rectangle given by its left and top corner and its width and height.
 */
public class Rect {

    public int left;
    public int top;
    public int width;
    public int height;

    public Rect()
    {
    }

    public Rect(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public final void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public final void setLocation(int left, int top)
    {
        this.left = left;
        this.top = top;
    }

    public final int right()
    {
        return left + width;
    }

    public final int bottom()
    {
        return top + height;
    }

    public void setBounds(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /** Sets place and size; unlike setBounds, a frame placed automatically stays so. */
    public final void set(int left, int top, int width, int height)
    {
        setLocation(left, top);
        setSize(width, height);
    }

    public final void set(Rect other)
    {
        left = other.left;
        top = other.top;
        width = other.width;
        height = other.height;
    }

    public final void copyFrom(Rect other)
    {
        set(other);
    }

    public final void assign(Rect other)
    {
        set(other);
    }

    /** Takes the rectangle given by its edges; a null one stands for no bounds and gives a very large rectangle. */
    public final void assign(ShapeStyle edges)
    {
        if (edges == null) {
            // With no edges, the rectangle spans -1000000 to 1000000 on both axes.
            left = top = -1000000;
            width = height = 2000000;
            return;
        }
        left = edges.left;
        top = edges.top;
        width = edges.right - edges.left;
        height = edges.bottom - edges.top;
    }

    /** True when the two rectangles share some area; edges that only touch do not count. */
    public final boolean intersects(Rect other)
    {
        // Half-open: (0,0,10,10) and (10,0,10,10) only touch, so this is false for them, while
        // overlaps is true.
        return left < other.right() && other.left < right() && top < other.bottom() && other.top < bottom();
    }

    /** True when the two rectangles share a point, touching edges included. */
    public final boolean overlaps(Rect other)
    {
        return left <= other.right() && other.left <= right() && top <= other.bottom() && other.top <= bottom();
    }

    public final boolean contains(int x, int y)
    {
        // The right and bottom edges are outside, so (0,0,10,10) holds x from 0 to 9.
        return x >= left && x < right() && y >= top && y < bottom();
    }

    public final void offset(int dx, int dy)
    {
        left += dx;
        top += dy;
    }

    /** Grows the rectangle by <code>dx</code> on the left and right and <code>dy</code> at the top and bottom (shrinks it for negative values). */
    public final void grow(int dx, int dy)
    {
        // (10,10,20,20) grown by (2,3) becomes (8,7,24,26).
        left -= dx;
        top -= dy;
        width += 2 * dx;
        height += 2 * dy;
    }

    /** Widens the rectangle to take in <code>other</code>; an empty rectangle takes <code>other</code> as it is. */
    public final void union(Rect other)
    {
        // A rectangle with no area is replaced outright, so its position does not stretch the
        // union.
        if (width <= 0 || height <= 0) {
            set(other);
            return;
        }
        // The far edges are taken before left and top move, since right() and bottom() depend on
        // them.
        int r = Math.max(right(), other.right());
        int b = Math.max(bottom(), other.bottom());
        left = Math.min(left, other.left);
        top = Math.min(top, other.top);
        width = r - left;
        height = b - top;
    }
}
