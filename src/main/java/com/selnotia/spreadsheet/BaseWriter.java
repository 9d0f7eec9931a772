package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartConfig;
import com.selnotia.chart.ChartModel;
import com.selnotia.graphics.Rect;
import com.selnotia.model.Palette;

/**
 * Base of the classes that write a chart: the chart, its plot, where its data comes from and the
 * palette its colours are resolved with.
 */
abstract class BaseWriter {

    final ChartSource source;
    final ChartModel chart;
    final ChartConfig plot;
    final Palette palette;
    /** true for the chart of a chart sheet, written inside the sheet's own records */
    final boolean embedded;

    BaseWriter(ChartOwner owner, boolean embedded)
    {
        source = owner.getChartSource();
        chart = source.chart;
        plot = chart.plot;
        palette = source.palette;
        this.embedded = embedded;
    }

    /** A new empty rectangle. */
    Rect newBounds()
    {
        return new Rect();
    }

    abstract void writeChart() throws Exception;

    /** Writes the whole chart. */
    public void write() throws Exception
    {
        writeChart();
    }
}
