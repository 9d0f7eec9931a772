/*
 * Plain settings for splitting a pie of pie or bar of pie chart into two plots. The custom choice
 * of points is kept as one bit per point index, and any point never set stays in the first plot.
 */
package com.selnotia.chart;

import java.util.BitSet;

/**
 * The split of a pie of pie or bar of pie chart: which points go to the second plot, by position
 * (type 0), value (1), percentage (2) or a custom choice (3), the size of the second plot and the
 * gap between the two.
 */
public class PopSettings {

    public boolean barOfPie;
    public boolean autoSplit = true;
    public short splitType;
    public int splitPosition = 2;
    public int splitPercent = 10;
    public double splitValue;
    public int secondPieSize = 75;
    public int gap = 100;
    /**
     * The BitSet grows as points are set, and points past its end read as false. A negative index
     * throws IndexOutOfBoundsException from BitSet.
     */
    private final BitSet secondPlot = new BitSet();

    /** With a custom split: whether point <code>point</code> is drawn in the second plot. */
    public boolean isSecondPlot(int point)
    {
        return secondPlot.get(point);
    }

    public void setSecondPlot(int point, boolean second)
    {
        secondPlot.set(point, second);
    }
}
