/*
 * Holds a default font together with a scale factor and a switch that decides whether the factor
 * applies.
 */
package com.selnotia.model;

import com.selnotia.font.Font2;

/**
 * The font a chart's texts use when they have none of their own, and the scale applied to it when
 * the chart is resized with autoscaled fonts.
 */
public class FontInfo {
    public Font2 font;
    public double scale = 1.0;
    public boolean autoScale;

    /** The point size of text of a font of the given size in twips after scaling. */
    public double scaledPoints(int twips) {
        // E.g. 240 twips are 12 points, or 9 points with autoScale on and scale 0.75; scale is
        // ignored while autoScale is off.
        return autoScale ? twips * scale / 20.0 : twips / 20.0;
    }
}
