/*
 * Holds one axis group of a chart. The constructor builds its three axes once, and all of them
 * share the group index and font. It also keeps an ordered list of chart formats that callers add,
 * look up by type or index, and remove. Lookups walk the list in insertion order, so the first
 * format of a given type wins. isUnused reports whether any format still draws a series.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.util.ObjectArray;

/**
 * An axis group of a chart: its category, value and series axes and the chart groups plotted on
 * them.
 */
public class ChartContext {

    private final ChartAxis xAxis;
    private final ValueAxis yAxis;
    private final ChartAxis zAxis;
    /**
     * Insertion order matters: getFirstFormat and findFormat both return the earliest matching
     * entry.
     */
    private final ObjectArray formats = new ObjectArray(ChartFormat.class);
    private final int groupIndex;

    public ChartContext(int groupIndex, FontFormat font)
    {
        this.groupIndex = groupIndex;
        // The x and z axes are ChartAxis objects told apart by their first argument, 0 and 2. The
        // y axis is a ValueAxis, which getYAxis hands out as its ChartAxis type.
        xAxis = new ChartAxis((short)0, groupIndex, font);
        yAxis = new ValueAxis(groupIndex, font);
        zAxis = new ChartAxis((short)2, groupIndex, font);
    }

    /** 0 for the primary axis group, 1 for the secondary one. */
    public int getIndex()
    {
        return groupIndex;
    }

    /** The chart group of type <code>type</code>, null when the axis group has none. */
    public ChartFormat findFormat(int type)
    {
        for (int i = 0; i < formats.size(); i++) {
            if (getFormat(i).getChartType() == type)
                return getFormat(i);
        }
        return null;
    }

    public ChartAxis getXAxis()
    {
        return xAxis;
    }

    public ChartAxis getYAxis()
    {
        return yAxis;
    }

    public ChartAxis getZAxis()
    {
        return zAxis;
    }

    public int getFormatCount()
    {
        return formats.size();
    }

    public ChartFormat getFormat(int i)
    {
        return (ChartFormat)formats.get(i);
    }

    public ChartFormat getFirstFormat()
    {
        return formats.size() == 0 ? null : getFormat(0);
    }

    public void addFormat(ChartFormat format)
    {
        formats.add(format);
    }

    public void removeFormat(ChartFormat format)
    {
        // Removal is by identity, not equals, and takes out a single entry; a format that is not
        // in the list is ignored.
        int i = formats.indexOfIdentity(format);
        if (i >= 0)
            formats.removeRange(i, 1);
    }

    /** True when no chart group of this axis group draws a series. */
    public boolean isUnused()
    {
        // An axis group with no chart formats at all counts as unused.
        for (int i = 0; i < formats.size(); i++) {
            if (getFormat(i).getSeriesCount() > 0)
                return false;
        }
        return true;
    }
}
