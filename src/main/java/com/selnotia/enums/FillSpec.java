/*
 * Holds a fill's settings as an immutable value. Only FillSpecBuilder makes one, since the
 * constructor is package-private and reads the builder's fields once.
 */
package com.selnotia.enums;

import com.selnotia.format.FillType;

import java.awt.Color;

/**
 * A gradient or pattern fill as a chart element's fill options give it: its type, the way a
 * gradient shades, its two colours, where it starts and ends and its opacity.
 */
public final class FillSpec {
    private final FillType type;
    private final GradientMode mode;
    private final Color foreground;
    private final Color background;
    private final int startStyle;
    private final int endStyle;
    /**
     * This is 1, meaning opaque, when the builder leaves it unset.
     */
    private final double alpha;

    /**
     * Each field is copied here, so later changes to the builder do not reach a spec already
     * built.
     */
    FillSpec(FillSpecBuilder b) {
        type = b.type;
        mode = b.mode;
        foreground = b.foreground;
        background = b.background;
        startStyle = b.startStyle;
        endStyle = b.endStyle;
        alpha = b.alpha;
    }

    public FillType getType() {
        return type;
    }

    public GradientMode getMode() {
        return mode;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getBackground() {
        return background;
    }

    /** the angle of the gradient in degrees */
    public int getStartStyle() {
        return startStyle;
    }

    /** the focus of the gradient in percent */
    public int getEndStyle() {
        return endStyle;
    }

    /** the opacity, 0 to 1 */
    public double getAlpha() {
        return alpha;
    }
}
