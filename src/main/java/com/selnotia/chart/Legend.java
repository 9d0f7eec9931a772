package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.graphics.Rect;

/**
 * The legend of a chart: where it stands (0 bottom, 1 corner, 2 top, 3 right, 4 left, 7 not
 * docked), whether it lists series (colour mode 0) or the points of the only series (1), its
 * size on screen and its text format and frame.
 */
public class Legend extends TextFrame {

    /** the size the legend had when the chart was last drawn, in twips */
    public final Rect screenBounds = new Rect();
    /** the entries are listed one below the other */
    public boolean vertical = true;
    private short shapeType = 3;
    private int colorMode;
    private boolean selected;

    public Legend(FontFormat font)
    {
        super(font);
    }

    public short getShapeType()
    {
        return shapeType;
    }

    public void setShapeType(int type)
    {
        shapeType = (short)type;
    }

    public int getColorMode()
    {
        return colorMode;
    }

    public void setColorMode(int mode)
    {
        colorMode = mode;
    }

    /** True when the legend was placed by the user rather than docked. */
    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
