/*
 * Presents a chart's series as columns and their points as rows by asking the chart config on each
 * call.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartConfig;
import com.selnotia.chart.ChartSeries;

/**
 * The shape of a chart's data as its series give it: one column per series, as many rows as
 * each series has points.
 */
public class DataLayout {

    private final ChartConfig plot;

    public DataLayout(ChartConfig plot)
    {
        this.plot = plot;
    }

    public int getColumnCount()
    {
        return plot.getSeriesCount();
    }

    /** The number of points of series <code>column</code>, 0 for a series the plot lacks. */
    public int getRowCount(int column)
    {
        // Nothing is cached, so added or removed series and points show up on the next call.
        ChartSeries series = plot.getSeries(column);
        return series == null ? 0 : series.getPointCount();
    }
}
