/*
 * Bundles the chart's measures and display options, both fixed at construction, so label code
 * reaches them through one object.
 */
package com.selnotia.chart;

/**
 * What the labels of a chart share: the measures they are placed with and how the chart is shown
 * (a hidden chart shows none).
 */
public class LabelStyle {
    public final ChartMetrics metrics;
    public final Options chart;

    public LabelStyle(ChartMetrics metrics, Options chart) {
        this.metrics = metrics;
        this.chart = chart;
    }
}
