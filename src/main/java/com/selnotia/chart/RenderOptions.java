/*
 * Adds to the shared rectangle the state that says how a chart element is placed: automatically or
 * by hand, an optional offset from the automatic place, optional shares of the chart's size, and
 * an absolute-size flag. setBounds moves the element to hand placement, and setAuto(true) moves it
 * back. An offset counts only while placement is automatic, so switching back to automatic drops
 * it. set copies one placement into another, apart from the ratios.
 */
package com.selnotia.chart;

import com.selnotia.format.PaintGroup;
import com.selnotia.graphics.Rect;

/**
 * Where a chart element is placed: its position and size in chart units (1/4000 of the chart),
 * whether it is placed automatically or by hand, and an optional offset from its automatic place.
 */
public class RenderOptions extends Rect {

    /**
     * Starts true. setBounds clears it and setAuto can set it again.
     */
    private boolean auto = true;
    private PaintGroup offset;
    /**
     * Null until setRatios is first called. Each call makes a new Ratios object, whose values
     * never change once made.
     */
    private Ratios ratios;

    /** A place given by shares (0 to 1) of the chart's width and height. */
    public static class Ratios
    {
        private final double left, top, width, height;

        public Ratios(double left, double top, double width, double height)
        {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public double getLeftRatio()
        {
            return left;
        }

        public double getTopRatio()
        {
            return top;
        }

        public double getWidthRatio()
        {
            return width;
        }

        public double getHeightRatio()
        {
            return height;
        }
    }
    private boolean absolute;

    public boolean isAuto()
    {
        return auto;
    }

    public void setAuto(boolean auto)
    {
        this.auto = auto;
        // Going back to automatic drops any offset, so isAutoPlaced is true again right after this
        // call.
        if (auto)
            offset = null;
    }

    /** True when the position and size were set by hand. */
    public boolean isManual()
    {
        return !auto;
    }

    /** Places the element by hand at the given position and size. */
    public void setBounds(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // Hand placement leaves an existing offset in the field. isAutoPlaced is still false from
        // here on, because auto is false.
        auto = false;
    }

    /** True when the element is placed by shares of the chart's size (see getRatios) rather than in chart units. */
    public boolean isRelative()
    {
        return ratios != null;
    }

    /** The shares of the chart's width and height that place the element, null while it is placed in chart units. */
    public Ratios getRatios()
    {
        return ratios;
    }

    /**
     * Replaces any earlier ratios. The chart-unit bounds are left as they are.
     */
    public void setRatios(double left, double top, double width, double height)
    {
        ratios = new Ratios(left, top, width, height);
    }

    public boolean hasOffset()
    {
        return offset != null;
    }

    public PaintGroup getOffset()
    {
        return offset;
    }

    /** Moves the element by (x, y) from its automatic place. */
    public void setOffset(int x, int y)
    {
        // A new PaintGroup is made on every call, so an options object that shares the old offset
        // through set keeps its values.
        offset = new PaintGroup(x, y);
        offset.dx = x;
        offset.dy = y;
    }

    /** True while the element stands at its automatic place, not moved from it. */
    public boolean isAutoPlaced()
    {
        // A zero offset counts as not moved. Automatic placement with offset (0, 0) is auto
        // placed, but with offset (5, 0) it is not.
        return auto && (offset == null || offset.dx == 0 && offset.dy == 0);
    }

    /** Takes the place of <code>src</code>. */
    public void set(RenderOptions src)
    {
        // The offset object itself is taken, so both options hold the same PaintGroup until one of
        // them calls setOffset or setAuto(true).
        setLocation(src.left, src.top);
        setSize(src.width, src.height);
        auto = src.auto;
        offset = src.offset;
        absolute = src.absolute;
    }

    /** True when the size is in points of the chart rather than in chart units. */
    public boolean isAbsolute()
    {
        return absolute;
    }

    public void setAbsolute(boolean absolute)
    {
        this.absolute = absolute;
    }
}
