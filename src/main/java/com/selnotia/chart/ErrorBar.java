/*
 * Describes one error bar of a series. By default it is a y-plus bar of fixed size 1 with a T end
 * and an automatic line. setCustomValues always switches the size source to custom values. A bar
 * may refer to the series that holds its records, and linked records that it was read that way.
 */
package com.selnotia.chart;

import com.selnotia.spreadsheet.Formula;

/**
 * An error bar of a series: its direction (1 x plus, 2 x minus, 3 y plus, 4 y minus), the source
 * of its size (1 percentage, 2 fixed value, 3 standard deviation, 4 custom values, 5 standard
 * error), whether it ends with a T, the size and the line.
 */
public class ErrorBar {

    public short barType = 3;
    public short source = 2;
    public boolean teeTop = true;
    public double value = 1.0;
    /** the cells of the custom values, or null */
    public Formula customValues;
    public final FormatState line = new FormatState();
    /** the bar was read with a series of its own, which holds its custom values */
    public boolean linked;
    private boolean visible = true;
    private ChartSeries series;

    public ErrorBar()
    {
        // The line starts automatic, so a new bar counts as default in isDefault.
        line.setAutoLine();
    }

    /** True when the bar is drawn with the automatic line. */
    public boolean isDefault()
    {
        return line.isAutoStyle() && line.isAutoColor();
    }

    /** The series whose records hold the bar, null when the bar has none of its own. */
    public ChartSeries getSeries()
    {
        return series;
    }

    public void setSeries(ChartSeries series)
    {
        this.series = series;
    }

    /** Where the bar lengths come from: 1 percentage, 2 fixed value, 3 standard deviation, 4 custom values. */
    public void setType(short type)
    {
        source = type;
    }

    /** The length of the bars for a percentage, fixed value or standard deviation bar. */
    public void setAmount(double amount)
    {
        value = amount;
    }

    /** The cells or constants of custom bar lengths; the bar takes custom values from then on. */
    public void setCustomValues(com.selnotia.ss.CellValue values)
    {
        // A null value clears the cells yet still sets source 4.
        customValues = values == null ? null : new Formula(values);
        source = 4;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /** Shows or hides the bar; a hidden bar is not written. */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
