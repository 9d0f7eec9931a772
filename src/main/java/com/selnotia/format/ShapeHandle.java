/*
 * Holds the two ends of a leader line, which arrange sets together. paint draws the line on a
 * DrawTarget as one stroke, but only when the ends differ, so a label sitting on its point draws
 * nothing.
 */
package com.selnotia.format;

/**
 * The leader of a label moved off its point: a line from the point the label belongs to (x1, y1)
 * to the spot on the label's edge it is drawn to (x2, y2).
 */
public class ShapeHandle {
    public int x1, y1, x2, y2;

    /** Runs the leader from the point (hx, hy) to the spot (px, py). */
    public void arrange(int hx, int hy, int px, int py) {
        x1 = hx;
        y1 = hy;
        x2 = px;
        y2 = py;
    }

    /** True while the spot lies away from the point, so that a line shows. */
    public boolean isVisible() {
        return x1 != x2 || y1 != y2;
    }

    public void paint(DrawTarget target) {
        if (isVisible()) {
            target.beginStroke();
            target.drawLine(x1, y1, x2, y2);
        }
    }
}
