/*
 * Chooses flat, outline-only drawing for renderer type 1 while the chart is in text mode.
 */
package com.selnotia.chart;

import com.selnotia.chart.engine.GroupPainter;

/**
 * The plot renderer of 3-D charts shown in text mode: axes, texts and the outlines of the series,
 * without fills.
 */
public class TextRenderer extends PlotRenderer {
    public TextRenderer(ChartPainter host) {
        super(host);
    }

    @Override
    public boolean supports(short rendererType) {
        // Outside text mode, type 1 charts are left to other renderers such as EngineRenderer.
        return rendererType == 1 && chart().isTextMode();
    }

    @Override
    protected void configure(GroupPainter painter) {
        painter.setDepth(0);
        // In outline mode GroupPainter skips most fills and strokes shapes in their fill colour.
        painter.setOutline(true);
    }
}
