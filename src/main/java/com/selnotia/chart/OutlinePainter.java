/*
 * Draws the selection outline in one pass between save and restore, so the dash pattern and
 * colours it sets do not reach later drawing.
 */
package com.selnotia.chart;

import com.selnotia.format.DrawTarget;
import com.selnotia.graphics.Rect;

import java.awt.Color;

/**
 * Paints the outline of a selected chart part: a dotted frame with a square handle at each corner
 * and in the middle of each edge.
 */
public class OutlinePainter {
    /** The side of a handle in device pixels. */
    static final int HANDLE = 5;

    public void paint(DrawTarget target, Rect bounds) {
        // The handle size is given in pixels and converted to target units, so the handles keep a
        // fixed on-screen size.
        int h = target.pixelsToX(HANDLE);
        target.save();
        target.setStroke(1, new float[] { 2, 2 });
        target.setLineColor(Color.DARK_GRAY);
        target.beginStroke();
        target.drawRectangle(bounds.left, bounds.top, bounds.width, bounds.height);
        target.setFillColor(Color.BLACK);
        int[] xs = { bounds.left, bounds.left + bounds.width / 2, bounds.right() };
        int[] ys = { bounds.top, bounds.top + bounds.height / 2, bounds.bottom() };
        for (int x : xs) {
            for (int y : ys) {
                // Three x and three y positions make nine points; skipping the centre leaves eight
                // handles.
                if (x != xs[1] || y != ys[1]) {
                    // Centres each handle on its point.
                    target.fillRect(x - h / 2, y - h / 2, h, h);
                }
            }
        }
        target.restore();
    }
}
