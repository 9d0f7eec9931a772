/*
 * Wraps a host and the chart list it is given, keeping that list rather than a copy, so later
 * changes to it show through getCount and get.
 */
package com.selnotia.chart;

import com.selnotia.spreadsheet.SheetHost;
import com.selnotia.ss.ChartModel;

import java.util.List;

/**
 * The charts of the sheet a host shows, as its engine listed them.
 */
public class ChartManager {
    private final SheetHost host;
    private final List<ChartModel> charts;

    public ChartManager(SheetHost host, List<ChartModel> charts) {
        this.host = host;
        this.charts = charts;
    }

    public SheetHost getHost() {
        return host;
    }

    public int getCount() {
        return charts.size();
    }

    public ChartModel get(int index) {
        return charts.get(index);
    }
}
