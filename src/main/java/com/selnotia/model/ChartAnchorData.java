/*
 * Builds anchor data tagged with kind 2 from four edges, given either directly or read from a
 * chart anchor's current edges.
 */
package com.selnotia.model;

import com.selnotia.drawing.AnchorData;

/**
 * The stored form of a chart anchor: its edges in 1/4000 of the chart width and height.
 */
public class ChartAnchorData extends AnchorData {
    public static final int KIND_CHART = 2;

    public ChartAnchorData(int left, int top, int right, int bottom) {
        super(KIND_CHART, left, top, right, bottom);
    }

    public ChartAnchorData(ChartAnchor anchor) {
        this(anchor.left, anchor.top, anchor.right, anchor.bottom);
    }
}
