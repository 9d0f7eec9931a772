/*
 * Claims renderer types 0 and 1 and draws them with no depth and with fills, so every group it
 * takes is painted flat.
 */
package com.selnotia.chart.engine;

import com.selnotia.chart.ChartPainter;
import com.selnotia.chart.PlotRenderer;

/**
 * The engine's renderer for charts it does not draw in 3-D: every renderer type is drawn flat.
 */
public class EngineFallback extends PlotRenderer {
    public EngineFallback(ChartPainter host) {
        super(host);
    }

    @Override
    public boolean supports(short rendererType) {
        return rendererType == 0 || rendererType == 1;
    }

    @Override
    protected void configure(GroupPainter painter) {
        painter.setDepth(0);
        painter.setOutline(false);
    }
}
