/*
 * Handles renderer type 1 only and sets up each group painter with a depth and no outline.
 */
package com.selnotia.chart;

import com.selnotia.chart.engine.GroupPainter;

/**
 * The plot renderer of 3-D charts without the 3-D engine: the groups are drawn flat, with
 * columns and bars given a fixed depth, as seen slightly from above and the right.
 */
public class FallbackRenderer extends PlotRenderer {
    public FallbackRenderer(ChartPainter host) {
        super(host);
    }

    @Override
    public boolean supports(short rendererType) {
        return rendererType == 1;
    }

    @Override
    protected void configure(GroupPainter painter) {
        // The depth is twice metricX72 but never below 2: a metricX72 of 0 gives 2, and 3 gives 6.
        painter.setDepth(Math.max(host.metricX72, 1) * 2);
        painter.setOutline(false);
    }
}
