/*
 * Groups the bar and line elements of a line or stock group; all four always exist, and
 * hasDropBars is kept beside them.
 */
package com.selnotia.chart;

/**
 * The up and down bars, drop lines and high-low lines of a line or stock chart group.
 */
public class DropBarSet {

    public boolean hasDropBars;
    public final DropBar upBar = new DropBar();
    public final DropBar downBar = new DropBar();
    public final ChartLine dropLines = new ChartLine();
    public final ChartLine hiLowLines = new ChartLine();
}
