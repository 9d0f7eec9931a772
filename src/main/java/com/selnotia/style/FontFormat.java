package com.selnotia.style;

/**
 * The font of a text element of a chart: automatic, taken from the chart's default font, or one
 * of its own with a style number.
 */
public class FontFormat
{
    private boolean auto = true;
    private int style;

    public boolean isAuto()
    {
        return auto;
    }

    public void setAuto(boolean auto)
    {
        this.auto = auto;
    }

    public int getStyle()
    {
        return style;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }
}
