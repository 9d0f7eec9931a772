/*
 * Stores four edges copied from stored anchor data and turns them back into new data on request.
 * Edges start out as chart-relative; scale multiplies them by separate horizontal and vertical
 * factors and leaves the relative flag unchanged, so callers must set it themselves.
 */
package com.selnotia.model;

import com.selnotia.drawing.Anchor;
import com.selnotia.drawing.AnchorData;

/**
 * Where a shape sits on a chart: its edges in 1/4000 of the chart width and height.
 */
public class ChartAnchor implements Anchor {
    public int left, top, right, bottom;
    private boolean relative = true;

    public ChartAnchor(ChartAnchorData data) {
        setData(data);
    }

    public void setData(ChartAnchorData data) {
        left = data.left;
        top = data.top;
        right = data.right;
        bottom = data.bottom;
    }

    @Override
    public AnchorData getData() {
        // A new data object on every call, so changes to it do not affect the anchor.
        return new ChartAnchorData(this);
    }

    /** True while the edges are in 1/4000 of the chart, false when they are device units. */
    public boolean isRelative() {
        return relative;
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }

    /** Scales the edges by the factors, rounding to the nearest unit. */
    public void scale(double width, double height) {
        // E.g. left 1000 with factor 0.25 becomes 250, and 3 with factor 0.5 becomes 1.5, which
        // rounds to 2.
        left = (int) Math.round(left * width);
        right = (int) Math.round(right * width);
        top = (int) Math.round(top * height);
        bottom = (int) Math.round(bottom * height);
    }
}
