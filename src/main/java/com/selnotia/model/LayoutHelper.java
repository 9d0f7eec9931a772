/*
 * Holds four reusable rectangles that begin resets at the start of every layout pass.
 */
package com.selnotia.model;

import com.selnotia.font.Rect;

/**
 * Scratch rectangles of a chart layout pass: the chart, plot, legend and title areas.
 */
class LayoutHelper {
    final Rect chart = new Rect();
    final Rect plot = new Rect();
    final Rect legend = new Rect();
    final Rect title = new Rect();

    /** Starts a pass on a chart of the given size: the plot fills it, the rest is empty. */
    void begin(int width, int height) {
        chart.set(0, 0, width, height);
        // The plot starts out equal to the whole chart, while the legend and title start as empty
        // rectangles at the origin.
        plot.set(chart);
        legend.set(0, 0, 0, 0);
        title.set(0, 0, 0, 0);
    }
}
