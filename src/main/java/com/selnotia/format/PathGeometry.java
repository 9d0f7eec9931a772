/*
 * Builds a polygon point by point in two parallel arrays that grow together, then measures it,
 * shifts it or hands it to AWT. addPoint is the only method that grows the arrays. getBounds,
 * translate and toPolygon look only at the first rule entries.
 */
package com.selnotia.format;

import com.selnotia.graphics.Rect;

import java.awt.Polygon;

/**
 * A closed polygon in device units, built point by point: <code>fill</code> holds the x and
 * <code>stroke</code> the y coordinates, <code>rule</code> the number of points in use (setting it
 * to 0 starts a new polygon).
 */
public class PathGeometry {
    public int[] fill = new int[8];
    public int[] stroke = new int[8];
    public int rule;

    public void addPoint(int x, int y) {
        // When the arrays are full, both double at the same time so index rule stays valid in
        // each. They start at 8 entries, so the ninth point grows them to 16.
        if (rule == fill.length) {
            fill = java.util.Arrays.copyOf(fill, rule * 2);
            stroke = java.util.Arrays.copyOf(stroke, rule * 2);
        }
        fill[rule] = x;
        stroke[rule] = y;
        rule++;
    }

    /** The smallest rectangle holding every point; empty at (0, 0) without points. */
    public Rect getBounds() {
        if (rule == 0) {
            return new Rect();
        }
        int minX = fill[0], maxX = fill[0], minY = stroke[0], maxY = stroke[0];
        for (int i = 1; i < rule; i++) {
            minX = Math.min(minX, fill[i]);
            maxX = Math.max(maxX, fill[i]);
            minY = Math.min(minY, stroke[i]);
            maxY = Math.max(maxY, stroke[i]);
        }
        // Width and height are max minus min, so a single point gives a zero-size box at that
        // point. For example, points (2,5) and (7,1) give x 2, y 1, width 5, height 4.
        return new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    public void translate(int dx, int dy) {
        for (int i = 0; i < rule; i++) {
            fill[i] += dx;
            stroke[i] += dy;
        }
    }

    /** The points as an AWT polygon, for drawing. */
    public Polygon toPolygon() {
        return new Polygon(fill, stroke, rule);
    }
}
