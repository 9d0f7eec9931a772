/*
 * Holds the colour a chart text is drawn with and counts each colour change as a request to draw
 * again.
 */
package com.selnotia.model;

import com.selnotia.font.Color;

/**
 * The target a chart text is drawn into: its current colour and whether it asked to be drawn
 * again.
 */
public class ViewContext {
    private Color color = new Color(0);
    private int repaints;

    public void setColor(Color color) {
        this.color = color;
        // Every call counts, even one that passes the colour already held.
        repaints++;
    }

    public Color getColor() {
        return color;
    }

    /** How often the target was given a new colour to draw with. */
    public int getRepaintCount() {
        return repaints;
    }
}
