/*
 * Holds one chart series and everything that hangs off it: its own style and marker, the points
 * that were given formats, error bars and trendlines. Points sit in a sparse array indexed by
 * point number. getPoint fills a slot on first use, while findPoint only reads, so queries such as
 * hasPointShapes never grow the array. The series joins a chart group through the package-private
 * setChartFormat, and getAxisGroupCount reports that link. isDefaultStyle checks every format
 * field the series owns, so a format field added later is not seen there unless it is listed.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.util.ObjectArray;

/**
 * A series of a chart: its index in the chart data, the chart group that draws it, its line,
 * fill and marker, its data label settings, the points with formats of their own, its error bars,
 * trendlines and legend entry.
 */
public class ChartSeries {

    public final ModelBase style = new ModelBase();
    public final MarkerFormat marker = new MarkerFormat();
    public final PointFormat format;
    public final LegendEntry legendEntry;
    /** the 3-D column shape: 0 box, 1 cylinder, 2 pyramid, 3 cone, 4 from the group */
    public int riser = 4;
    /** the top of a 3-D column in percent of its base */
    public int taper = 100;
    private int index;
    private final FontFormat font;
    private final ObjectArray points = new ObjectArray(DataPoint.class);
    private final ObjectArray errorBars = new ObjectArray(ErrorBar.class);
    private final ObjectArray trendlines = new ObjectArray(Trendline.class);
    private ChartFormat chartFormat;
    /**
     * Set by callers and kept apart from the points array, which holds only points with formats of
     * their own, so points.size() may be smaller or larger than this count.
     */
    private int pointCount;
    private boolean smoothed;

    public ChartSeries(int index, FontFormat font)
    {
        this.index = index;
        this.font = font;
        format = new PointFormat(font);
        // The series' legend entry gets index -1, while a DataPoint's entry gets the point's own
        // index.
        legendEntry = new LegendEntry(-1);
    }

    public int getIndex()
    {
        return index;
    }

    /** Numbers the series anew, as its place in the chart data changed. */
    public void setIndex(int index)
    {
        this.index = index;
    }

    public ChartFormat getChartFormat()
    {
        return chartFormat;
    }

    void setChartFormat(ChartFormat format)
    {
        chartFormat = format;
    }

    /** The number of chart groups that draw the series: 0 while it is in none, else 1. */
    public int getAxisGroupCount()
    {
        return chartFormat == null ? 0 : 1;
    }

    public int getPointCount()
    {
        return pointCount;
    }

    public void setPointCount(int count)
    {
        pointCount = count;
    }

    /** The point at <code>i</code>; a point without formats of its own is made on first use. */
    public DataPoint getPoint(int i)
    {
        // Makes sure slot i exists before reading it; a slot that is still empty reads as null,
        // and the check below then makes the point.
        if (i >= points.size())
            points.ensureCapacity(i + 1, true);
        DataPoint point = (DataPoint)points.get(i);
        if (point == null) {
            point = new DataPoint(i, font);
            points.set(i, point);
        }
        return point;
    }

    /** The point at <code>i</code> if it was given formats of its own, else null; nothing is made. */
    public DataPoint findPoint(int i)
    {
        // A negative or too large i gives null instead of growing the array, which is what
        // separates this from getPoint.
        return i >= 0 && i < points.size() ? (DataPoint)points.get(i) : null;
    }

    public boolean isSmoothed()
    {
        return smoothed;
    }

    public void setSmoothed(boolean smoothed)
    {
        this.smoothed = smoothed;
    }

    public ObjectArray getErrorBars()
    {
        return errorBars;
    }

    public ErrorBar addErrorBar()
    {
        ErrorBar bar = new ErrorBar();
        errorBars.add(bar);
        return bar;
    }

    /**
     * The error bar of <code>type</code> (1 x plus, 2 x minus, 3 y plus, 4 y minus), added when
     * the series has none of that type.
     */
    public ErrorBar getErrorBar(int type)
    {
        // A linear search by barType in which the first bar of the type wins. Example: a series
        // with only a y-plus bar (3) that is asked for type 4 gets a new bar appended with barType
        // 4, while asking for 3 again returns the existing bar.
        for (int i = 0; i < errorBars.size(); i++) {
            ErrorBar bar = (ErrorBar)errorBars.get(i);
            if (bar.barType == type)
                return bar;
        }
        // A new ErrorBar starts as type 3, so the requested type is written right after it is
        // added.
        ErrorBar bar = addErrorBar();
        bar.barType = (short)type;
        return bar;
    }

    public int getTrendlineCount()
    {
        return trendlines.size();
    }

    public Trendline getTrendline(int i)
    {
        return (Trendline)trendlines.get(i);
    }

    public Trendline addTrendline(int entryIndex)
    {
        Trendline line = new Trendline(entryIndex);
        trendlines.add(line);
        return line;
    }

    /** True when a point of the series has a legend entry that differs from the series' one. */
    public boolean hasPointShapes()
    {
        // Walks the stored slots only; empty slots come back null from findPoint and are skipped.
        for (int i = 0; i < points.size(); i++) {
            DataPoint point = findPoint(i);
            if (point != null && !point.legendEntry.isDefault())
                return true;
        }
        return false;
    }

    /** True when the legend entry of the series has a text format of its own. */
    public boolean hasLabelShapes()
    {
        return legendEntry.hasLabel();
    }

    /** True when the series has trendlines, which the legend lists after the series. */
    public boolean hasExtraShapes()
    {
        return !trendlines.isEmpty();
    }

    /** True when the series is drawn entirely with the automatic formats of its group. */
    public boolean isDefaultStyle()
    {
        // Any single setting of its own breaks the default: riser 0, taper 50, a smoothed line or
        // any label show flag each make this false.
        return style.line.isAutoStyle() && style.line.isAutoColor() && style.fill.isAuto()
            && !style.fill.hasPicture() && marker.isDefault() && riser == 4 && taper == 100
            && !smoothed && format.getLabelOptions().showFlags == 0;
    }
}
