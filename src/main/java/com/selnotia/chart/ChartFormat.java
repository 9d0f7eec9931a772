package com.selnotia.chart;

import com.selnotia.util.ObjectArray;

import java.util.ArrayList;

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
    private final Style style = new Style();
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

    /** How the group colours what it draws: with ownsShapes every point has a colour, and a legend entry, of its own. */
    public static class Style {
        public boolean ownsShapes;
    }

    public Style getStyle()
    {
        style.ownsShapes = varyColors && (isRound() || series.size() == 1);
        return style;
    }

    /**
     * Adds every legend entry of the group: those of its series, or of the points of its first
     * series where the group gives each point a colour of its own, then those of the trendlines.
     */
    public void addAllShapes(ShapeGroup legend)
    {
        addEntries(legend, null, getStyle().ownsShapes ? 1 : 0);
        addEntries(legend, null, 2);
    }

    public void addAllShapes(ArrayList list)
    {
        addEntries(null, list, getStyle().ownsShapes ? 1 : 0);
        addEntries(null, list, 2);
    }

    /** Adds the legend entries of the group's series. */
    public void addShapes(ShapeGroup legend)
    {
        addEntries(legend, null, 0);
    }

    public void addShapes(ArrayList list)
    {
        addEntries(null, list, 0);
    }

    /** Adds the legend entries of the trendlines of the group's series. */
    public void addSecondaryShapes(ShapeGroup legend)
    {
        addEntries(legend, null, 2);
    }

    public void addSecondaryShapes(ArrayList list)
    {
        addEntries(null, list, 2);
    }

    /** Adds the entries of <code>kind</code> (0 series, 1 points of the first series, 2 trendlines) to the legend or the list. */
    private void addEntries(ShapeGroup legend, ArrayList list, int kind)
    {
        for (int i = 0; i < series.size() && (kind != 1 || i == 0); i++) {
            ChartSeries s = getSeries(i);
            int count = kind == 0 ? 1 : kind == 1 ? s.getPointCount() : s.getTrendlineCount();
            for (int k = 0; k < count; k++) {
                LegendEntry entry = kind == 0 ? s.legendEntry : kind == 1 ? s.getPoint(k).legendEntry : s.getTrendline(k).legendEntry;
                ModelBase look = kind == 0 ? s.style : kind == 1 ? s.getPoint(k).getStyle() : null;
                entry.attach(legend, s, kind, look);
                if (legend != null)
                    legend.addChild(entry);
                else if (entry.isSelected())
                    list.add(entry);
            }
        }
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
