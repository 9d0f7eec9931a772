/*
 * Static helpers that position a label box against chart geometry; placeOnArc sets only the
 * label's left and top and leaves its size as it is.
 */
package com.selnotia.chart;

/**
 * Places labels by the parts they belong to.
 */
public final class LabelLayout {
    private LabelLayout() {
    }

    /**
     * Places a label outside a circle of centre (cx, cy) and the given radius, beside the point
     * (px, py) on it: the label's corner or edge nearest the centre touches the point, so that the
     * label stands off the circle in the direction of the point.
     */
    public static void placeOnArc(ShapeObject label, int px, int py, int cx, int cy, double radius) {
        // Example: centre (0,0), point (10,0) and a label 20 by 10 give angle 0, so x = 10 + 10 -
        // 10 = 10 and y = 0 + 0 - 5 = -5, which puts the midpoint of the label's left edge on the
        // point.
        double a = Math.atan2(py - cy, px - cx);
        double dx = Math.cos(a), dy = Math.sin(a);
        // the point on the label's box that faces the centre, as a share of its size from its centre
        int x = px + (int) Math.round(dx * label.width / 2.0) - label.width / 2;
        int y = py + (int) Math.round(dy * label.height / 2.0) - label.height / 2;
        // A point inside the radius is pushed outward along the same direction until it reaches
        // the radius, so with radius 15 the example moves to x = 15. A point on or beyond the
        // radius is not moved.
        if (radius > 0) {
            x += (int) Math.round(dx * Math.max(0, radius - Math.hypot(px - cx, py - cy)));
            y += (int) Math.round(dy * Math.max(0, radius - Math.hypot(px - cx, py - cy)));
        }
        label.left = x;
        label.top = y;
    }
}
