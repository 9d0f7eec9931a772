package com.selnotia.ss;

import com.selnotia.spreadsheet.ChartSource;

/**
 * A chart object as the public chart shape holds it: the chart model with the chart source it
 * draws from.
 */
public class ChartObject extends ChartHolder {

    public ChartObject(ChartModel chart)
    {
        super(chart.getSheet(), chart);
    }

    public ChartModel getModel()
    {
        return getChart();
    }

    /** The chart with the book data it draws from; its root is the chart itself. */
    public ChartSource getContext()
    {
        return getChart().getChartSource();
    }
}
