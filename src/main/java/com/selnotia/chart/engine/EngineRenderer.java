/*
 * Sizes the drawn depth of columns and bars for type 1 charts from the chart's 3-D view, and keeps
 * fills on. The value passed to setDepth is how far GroupPainter.box reaches each block back and
 * up.
 */
package com.selnotia.chart.engine;

import com.selnotia.chart.ChartPainter;
import com.selnotia.chart.PlotRenderer;
import com.selnotia.chart.View3D;

/**
 * The 3-D engine's plot renderer: columns and bars drawn as blocks whose depth follows the
 * chart's 3-D view (its depth in percent of the width of a column, seen from its elevation).
 */
public class EngineRenderer extends PlotRenderer {
    public EngineRenderer(ChartPainter host) {
        super(host);
    }

    @Override
    public boolean supports(short rendererType) {
        return rendererType == 1;
    }

    @Override
    protected void configure(GroupPainter painter) {
        // Read on each configure call, so a change to the view shows on the next paint.
        View3D view = chart().getConfig().view3D;
        // the depth seen from the elevation: none from straight ahead, all of it from above
        double seen = Math.sin(Math.toRadians(Math.max(0, Math.min(90, view.elevation)))) + 0.25;
        // With depth 100 and factor 1 the result is twice metricX72. With depth 50 and elevation
        // 15 it is about 0.51 × metricX72, rounded to whole units.
        painter.setDepth((int) Math.round(host.metricX72 * 2 * view.depth / 100.0 * Math.min(seen, 1.0)));
        painter.setOutline(false);
    }
}
