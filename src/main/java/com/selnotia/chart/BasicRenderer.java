/*
 * Plot renderer that claims only renderer type 0. It sets every group painter it configures to
 * zero depth and no outline, keeping the drawing flat.
 */
package com.selnotia.chart;

import com.selnotia.chart.engine.GroupPainter;

/**
 * The plot renderer of flat charts: columns, bars, lines, areas, scatter, radar, pies and
 * doughnuts drawn in two dimensions.
 */
public class BasicRenderer extends PlotRenderer {
    public BasicRenderer(ChartPainter host) {
        super(host);
    }

    @Override
    public boolean supports(short rendererType) {
        return rendererType == 0;
    }

    @Override
    protected void configure(GroupPainter painter) {
        painter.setDepth(0);
        painter.setOutline(false);
    }
}
