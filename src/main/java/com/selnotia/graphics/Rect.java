package com.selnotia.graphics;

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

    public void setBounds(int left, int top, int width, int height)
    {
        setLocation(left, top);
        setSize(width, height);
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
}
