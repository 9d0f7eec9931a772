/*
 * Adds read-only helpers to Rect for edges and centres. Centres use integer halving, so a width of
 * 5 gives a centre offset of 2 and a centre of left + 2.
 */
package com.selnotia.chart;

import com.selnotia.graphics.Rect;

/**
 * The bounds of a part of a chart, in device units, with the positions derived from them.
 */
public abstract class PaintItem extends Rect {
    public int getRight() {
        return right();
    }

    public int getBottom() {
        return bottom();
    }

    public int getCenterX() {
        return left + width / 2;
    }

    public int getCenterY() {
        return top + height / 2;
    }

    /** How far the centre lies from the left edge. */
    public int getCenterOffsetX() {
        return width / 2;
    }

    public int getCenterOffsetY() {
        return height / 2;
    }
}
