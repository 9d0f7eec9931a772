package com.selnotia.chart;

import com.selnotia.util.ObjectArray;

/**
 * A chart group: the chart type that draws its series (0 column, 1 line, 2 area, 3 stacked area
 * with depth, 4 bar, 6 pie, 7 doughnut, 8 scatter, 9 bubble, 10 pie of pie, 11 radar, 12 filled
 * radar, 13 surface) with the settings of that type, and the series it draws.
 */
public class ChartFormat {

    public boolean varyColors;
    public int overlap;
    public int gap = 150;
    public boolean stacked;
    public boolean percent;
    public int firstSliceAngle;
    public int donutHoleSize = 50;
    public int bubbleSizeRatio = 100;
    public boolean radarLabels = true;
    public boolean surfaceFill = true;
    public final DropBarSet dropBarSet = new DropBarSet();
    public final ChartLine seriesLines = new ChartLine();
    public final PopSettings popSettings = new PopSettings();
    private final ObjectArray series = new ObjectArray(ChartSeries.class);
    private short chartType;
    private final int groupIndex;

    public ChartFormat(int chartType, int groupIndex)
    {
        this.chartType = (short)chartType;
        this.groupIndex = groupIndex;
    }

    public short getChartType()
    {
        return chartType;
    }

    public void setChartType(int type)
    {
        chartType = (short)type;
    }

    /** The axis group of the chart group: 0 primary, 1 secondary. */
    public int getGroupIndex()
    {
        return groupIndex;
    }

    public int getSeriesCount()
    {
        return series.size();
    }

    public ChartSeries getSeries(int i)
    {
        return (ChartSeries)series.get(i);
    }

    /** Adds <code>s</code> to the series this group draws, taking it from the group that drew it. */
    public void addSeries(ChartSeries s)
    {
        ChartFormat old = s.getChartFormat();
        if (old != null)
            old.series.removeRange(old.series.indexOfIdentity(s), 1);
        series.add(s);
        s.setChartFormat(this);
    }

    /** Takes <code>s</code> out of the series this group draws. */
    public void removeSeries(ChartSeries s)
    {
        int i = series.indexOfIdentity(s);
        if (i >= 0)
            series.removeRange(i, 1);
        if (s.getChartFormat() == this)
            s.setChartFormat(null);
    }

    /** True for the types that can be drawn in 3-D: column, line, area, bar, pie and surface. */
    public static boolean supports3D(int type)
    {
        return type <= 4 || type == 6 || type == 13;
    }

    /** True for the types drawn without axes: pie, doughnut and pie of pie. */
    public boolean isRound()
    {
        return chartType == 6 || chartType == 7 || chartType == 10;
    }
}
