package com.selnotia.chart;

import com.selnotia.format.PaintGroup;
import com.selnotia.graphics.Rect;

/**
 * Where a chart element is placed: its position and size in chart units (1/4000 of the chart),
 * whether it is placed automatically or by hand, and an optional offset from its automatic place.
 */
public class RenderOptions extends Rect {

    private boolean auto = true;
    private PaintGroup offset;
    private boolean absolute;

    public boolean isAuto()
    {
        return auto;
    }

    public void setAuto(boolean auto)
    {
        this.auto = auto;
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
        auto = false;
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
        offset = new PaintGroup(x, y);
    }

    /** Takes the place of <code>src</code>. */
    public void set(RenderOptions src)
    {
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
