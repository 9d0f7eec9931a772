package com.selnotia.spreadsheet;

/**
 * Something that holds a chart, such as the chart shape of a sheet.
 */
public interface ChartOwner {

    /** The chart with the data it draws from its book. */
    ChartSource getChartSource();
}
