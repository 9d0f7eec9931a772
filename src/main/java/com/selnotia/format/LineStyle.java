/*
 * A mutable line style with public fields; getWidth and dash turn its weight and pattern into the
 * stroke width and dash array a line is drawn with.
 */
package com.selnotia.format;

import java.awt.Color;

/**
 * How a chart line is drawn: its dash pattern (0 solid, 1 dash, 2 dot, 3 dash-dot, 4
 * dash-dot-dot, 5 none), its weight (-1 hairline, 0 single, 1 double, 2 triple width) and colour.
 * The default style is the automatic solid hairline in black.
 */
public class LineStyle {
    public static final int SOLID = 0, DASH = 1, DOT = 2, DASH_DOT = 3, DASH_DOT_DOT = 4, NONE = 5;

    public int pattern;
    public int weight = -1;
    public Color color = Color.BLACK;

    public boolean isDefault() {
        return pattern == SOLID && weight == -1 && Color.BLACK.equals(color);
    }

    public boolean isNone() {
        return pattern == NONE;
    }

    /** The width in logical units: 1 for a hairline or single line, 2 and 3 for the double and triple weights. */
    public float getWidth() {
        // Weights -1 and 0 both give 1; weight 2 gives 3.
        return weight <= 0 ? 1f : weight + 1f;
    }

    /** The dash pattern for a line of the given width, null for a solid line. */
    public static float[] dash(int pattern, float width) {
        // Lengths scale with the width but never below 1: a dash of width 2 gives 8 on and 4 off,
        // and a dash of width 0.5 gives 4 on and 2 off.
        float u = Math.max(width, 1f);
        switch (pattern) {
            case DASH:
                return new float[] { 4 * u, 2 * u };
            case DOT:
                return new float[] { u, u };
            case DASH_DOT:
                return new float[] { 4 * u, 2 * u, u, 2 * u };
            case DASH_DOT_DOT:
                return new float[] { 4 * u, 2 * u, u, 2 * u, u, 2 * u };
            default:
                // SOLID, NONE and any unknown code give null, so callers must check isNone before
                // drawing.
                return null;
        }
    }
}
