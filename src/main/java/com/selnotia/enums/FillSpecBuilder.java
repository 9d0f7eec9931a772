/*
 * Gathers fill settings through setters and turns them into a FillSpec with build. build requires
 * a type and fills in a missing mode; one builder can make several specs.
 */
package com.selnotia.enums;

import com.selnotia.format.FillType;

import java.awt.Color;

/**
 * Collects the parts of a {@link FillSpec}.
 */
public final class FillSpecBuilder {
    FillType type;
    GradientMode mode;
    Color foreground;
    Color background;
    int startStyle;
    int endStyle;
    /**
     * Starts opaque, so a builder that never sets alpha gives a fully opaque fill.
     */
    double alpha = 1;

    public void setType(FillType type) {
        this.type = type;
    }

    public void setMode(GradientMode mode) {
        this.mode = mode;
    }

    public void setForeground(Color color) {
        this.foreground = color;
    }

    public void setBackground(Color color) {
        this.background = color;
    }

    public void setStartStyle(int angle) {
        this.startStyle = angle;
    }

    public void setEndStyle(int focus) {
        this.endStyle = focus;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    /** the fill; a gradient without a mode shades along a line */
    public FillSpec build() {
        if (type == null)
            throw new IllegalStateException("fill type not set");
        if (mode == null)
            mode = GradientMode.Linear;
        return new FillSpec(this);
    }
}
