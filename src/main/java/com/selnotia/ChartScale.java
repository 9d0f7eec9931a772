/*
 * Turns a component's screen resolution into a zoom percentage.
 */
package com.selnotia;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * The zoom at which a chart component is drawn so that it looks on the screen as it does at
 * the chart's own resolution of 96 dots per inch.
 */
public final class ChartScale {

    private ChartScale()
    {
    }

    /**
     * The zoom in percent for <code>component</code>: the screen resolution of its toolkit
     * against 96 dots per inch, 100 where there is no screen.
     */
    public static int computeScale(ChartComponent component)
    {
        if (GraphicsEnvironment.isHeadless())
            return 100;
        Toolkit toolkit = component.getToolkit();
        // A component without a toolkit counts as 96 dpi, which gives 100.
        int dpi = toolkit == null ? 96 : toolkit.getScreenResolution();
        // For example, 120 dpi gives round(12000 / 96) = 125; the result never drops below 10.
        return Math.max(10, Math.round(dpi * 100f / 96f));
    }
}
