/*
 * Owns a chart's axis groups, their chart groups and the chart's series. getAxisGroup makes axis
 * groups on demand, each with a matching bounds rectangle at the same index, and group 0 exists
 * from construction. Series sit in one list whose index equals their place. ensureSeries may leave
 * null gaps that refresh later removes and renumbers, while addSeries and removeSeries keep
 * indexes in step at once. A chart group holds its own list of the series it draws, so adding,
 * removing or clearing updates both sides.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.graphics.Rect;
import com.selnotia.util.ObjectArray;

/**
 * The plot of a chart: its axis groups and their chart groups, the series, the plot area frame,
 * the 3-D view with walls and floor, how blank cells are plotted, the pie explosion and leader
 * lines, and how the plot grows with the chart.
 */
public class ChartConfig {

    public final TextFrame frame;
    public final ModelBase wallFormat = new ModelBase();
    public final ModelBase floorFormat = new ModelBase();
    public final ChartLine leaderLines = new ChartLine();
    public final View3D view3D = new View3D();
    /** 0 blank cells are not plotted, 1 they are plotted as zero, 2 the line is drawn across them */
    public short blankMode;
    /** the explosion of pie slices in percent of the radius */
    public int explosion;
    public double growthX = 1.0;
    public double growthY = 1.0;
    private final FontFormat font;
    private final ObjectArray axisGroups = new ObjectArray(ChartContext.class);
    private final ObjectArray series = new ObjectArray(ChartSeries.class);
    private final ObjectArray bounds = new ObjectArray(Rect.class);
    private boolean threeD;
    private boolean engineEnabled;

    public ChartConfig(FontFormat font)
    {
        this.font = font;
        frame = new TextFrame(font);
        // Makes the primary axis group, so getChartCount and getFirstGroup never find the list
        // empty.
        getAxisGroup(0);
    }

    public int getAxisGroupCount()
    {
        return axisGroups.size();
    }

    /** The axis group at <code>i</code>, made with the groups before it when missing. */
    public ChartContext getAxisGroup(int i)
    {
        // Every new group is appended with its own Rect, keeping axisGroups and bounds the same
        // length. Asking for group 2 of a one-group chart adds groups 1 and 2.
        while (axisGroups.size() <= i) {
            axisGroups.add(new ChartContext(axisGroups.size(), font));
            bounds.add(new Rect());
        }
        return (ChartContext)axisGroups.get(i);
    }

    /** Makes the axis groups up to the <code>count</code>-th, for a chart that uses that many. */
    public void setAxesUsed(int count)
    {
        if (count > 0)
            getAxisGroup(count - 1);
    }

    /** The position of axis group <code>i</code> in the chart. */
    public Rect getBounds(int i)
    {
        // Called for its side effect: it makes the group and its rectangle when they are missing.
        getAxisGroup(i);
        return (Rect)bounds.get(i);
    }

    public boolean is3D()
    {
        return threeD;
    }

    public void set3D(boolean threeD)
    {
        this.threeD = threeD;
    }

    public int getDefaultExplosion()
    {
        return explosion;
    }

    public int getSeriesCount()
    {
        return series.size();
    }

    /** The series at <code>i</code>, null past the last one. */
    public ChartSeries getSeries(int i)
    {
        return i < series.size() ? (ChartSeries)series.get(i) : null;
    }

    /** The series in their order, for a reader that places them itself. */
    public ObjectArray getSeriesList()
    {
        return series;
    }

    /** The series at <code>i</code>, made with the series before it when missing; new ones are drawn by no chart group yet. */
    public ChartSeries ensureSeries(int i)
    {
        // Missing places are padded with null. Until refresh runs, getSeries returns null for
        // them, so loops over the series such as getMaxPointCount need refresh first.
        while (series.size() <= i)
            series.add(null);
        if (series.get(i) == null)
            series.set(i, new ChartSeries(i, font));
        return (ChartSeries)series.get(i);
    }

    /** Drops the places no series was put in and numbers the series by their place. */
    public void refresh()
    {
        // Scans from the end so that removing a slot never shifts a place still to be checked. For
        // example, [A, null, B] becomes [A, B] and B is renumbered 1.
        for (int i = series.size(); i-- > 0;) {
            if (series.get(i) == null)
                series.removeRange(i, 1);
        }
        for (int i = 0; i < series.size(); i++)
            getSeries(i).setIndex(i);
    }

    /** Adds a series drawn by <code>format</code>, which belongs to one of the axis groups. */
    public ChartSeries addSeries(ChartFormat format)
    {
        // The new series takes the next index and goes into the list before the chart group
        // records it.
        ChartSeries s = new ChartSeries(series.size(), font);
        series.add(s);
        format.addSeries(s);
        return s;
    }

    /** Removes series <code>i</code>; the series after it move up one place. */
    public void removeSeries(int i)
    {
        ChartSeries s = getSeries(i);
        // An index at or past the end does nothing.
        if (s == null)
            return;
        // Unlinks the series from the chart group that draws it first, so no group keeps a series
        // that has left the list.
        if (s.getChartFormat() != null)
            s.getChartFormat().removeSeries(s);
        series.removeRange(i, 1);
        // Renumbers only from the removed place on, as the series before it keep their indexes.
        for (int k = i; k < series.size(); k++)
            getSeries(k).setIndex(k);
    }

    /** Removes every chart group of every axis group; their series are then drawn by none. */
    public void clearChartFormats()
    {
        for (int g = 0; g < axisGroups.size(); g++) {
            ChartContext group = getAxisGroup(g);
            // Always takes and removes the first entry, so each loop ends when its list is empty,
            // with no index bookkeeping.
            while (group.getFormatCount() > 0) {
                ChartFormat format = group.getFormat(0);
                while (format.getSeriesCount() > 0)
                    format.removeSeries(format.getSeries(0));
                group.removeFormat(format);
            }
        }
    }

    /** Adds a chart group of the given type to axis group <code>group</code>. */
    public ChartFormat addChartFormat(int chartType, int group)
    {
        ChartFormat format = new ChartFormat(chartType, group);
        getAxisGroup(group).addFormat(format);
        return format;
    }

    /**
     * A new list of the chart groups, primary axis group first; without
     * <code>includeSecondary</code> only those of the primary axis group.
     */
    public ObjectArray getChartFormats(boolean includeSecondary)
    {
        ObjectArray list = new ObjectArray(ChartFormat.class);
        // Without the secondary flag only group 0 is read. The list is new on each call, so adding
        // to or removing from it leaves the groups untouched.
        int groups = includeSecondary ? axisGroups.size() : 1;
        for (int g = 0; g < groups; g++) {
            ChartContext group = getAxisGroup(g);
            for (int i = 0; i < group.getFormatCount(); i++)
                list.add(group.getFormat(i));
        }
        return list;
    }

    /** The number of chart groups of the primary axis group. */
    public int getChartCount()
    {
        return getAxisGroup(0).getFormatCount();
    }

    /** The number of chart groups of the secondary axis group. */
    public int getSecondaryCount()
    {
        // Checks the size so that asking for the count never creates the secondary group, unlike
        // getText, which makes it through getAxisGroup(1).
        return axisGroups.size() > 1 ? getAxisGroup(1).getFormatCount() : 0;
    }

    /** The first chart group of the primary axis group, null while it has none. */
    public ChartFormat getFirstGroup()
    {
        return getAxisGroup(0).getFirstFormat();
    }

    /** The chart groups as getChartFormats gives them. */
    public ObjectArray getGroups(boolean includeSecondary)
    {
        return getChartFormats(includeSecondary);
    }

    /** The number of chart groups of the secondary axis group, whose entries the legend lists last. */
    public int getTextCount()
    {
        return getSecondaryCount();
    }

    /** Chart group <code>i</code> of the secondary axis group. */
    public ChartFormat getText(int i)
    {
        return getAxisGroup(1).getFormat(i);
    }

    /** Gives every legend entry of the series and their points and trendlines back the legend's format. */
    public void resetShapes()
    {
        for (int i = 0; i < series.size(); i++) {
            ChartSeries s = getSeries(i);
            s.legendEntry.clearStyle();
            for (int k = 0; k < s.getTrendlineCount(); k++)
                s.getTrendline(k).legendEntry.clearStyle();
            for (int k = 0; k < s.getPointCount(); k++) {
                DataPoint point = s.findPoint(k);
                // Points that findPoint does not return are skipped; only the points found are
                // reset.
                if (point != null)
                    point.legendEntry.clearStyle();
            }
        }
    }

    /** Loads the format each shown series entry of the legend reads from <code>state</code>. */
    public void loadFormats(ChartState state)
    {
        for (int i = 0; i < series.size(); i++)
            getSeries(i).legendEntry.loadStyle(state, true);
    }

    /** True when the chart is drawn by the 3-D engine rather than by the plain renderers. */
    public boolean isEngineEnabled()
    {
        return engineEnabled;
    }

    public void setEngineEnabled(boolean enabled)
    {
        engineEnabled = enabled;
    }

    /** True when some chart group draws with axes, that is, one of a type other than the round ones. */
    public boolean hasAxes()
    {
        ObjectArray list = getChartFormats(true);
        for (int i = 0; i < list.size(); i++) {
            // One non-round chart group is enough; a chart with only round groups, or with none,
            // has no axes.
            if (!((ChartFormat)list.get(i)).isRound())
                return true;
        }
        return false;
    }

    /** The most points any series has. */
    public int getMaxPointCount()
    {
        int max = 0;
        // Returns 0 for a chart without series.
        for (int i = 0; i < series.size(); i++)
            max = Math.max(max, getSeries(i).getPointCount());
        return max;
    }
}
