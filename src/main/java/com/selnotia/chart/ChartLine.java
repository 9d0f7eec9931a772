/*
 * Pairs a visibility flag with a line format that the constructor makes automatic, so a new line
 * is both hidden and default.
 */
package com.selnotia.chart;

/**
 * A line a chart may draw, such as drop lines, high-low lines, series lines, leader lines or
 * gridlines: whether it is shown and its format.
 */
public class ChartLine {

    public final FormatState line = new FormatState();
    private boolean visible;

    public ChartLine()
    {
        line.setAutoLine();
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** True when the line is hidden or drawn with the automatic format. */
    public boolean isDefault()
    {
        // A hidden line is default whatever its format; a visible one is default only when both
        // its style and colour are automatic.
        return !visible || line.isAutoStyle() && line.isAutoColor();
    }
}
