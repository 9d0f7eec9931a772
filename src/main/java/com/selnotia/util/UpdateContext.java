/*
 * Carries the parameters of one text update pass; the default constructor changes nothing and
 * scales by 1.0.
 */
package com.selnotia.util;

/**
 * What an update pass over text changes: a font scale and whether fonts or the locale changed.
 */
public class UpdateContext {
    public double fontScale = 1.0;
    public boolean fontsChanged;
    public boolean localeChanged;

    public UpdateContext() {
    }

    public UpdateContext(double fontScale, boolean fontsChanged) {
        this.fontScale = fontScale;
        this.fontsChanged = fontsChanged;
    }

    /** A size in points scaled by this update, rounded to half points. */
    public double scale(double points) {
        // Doubling before rounding keeps half points: 11 at scale 1.1 gives 12.1, then 24.2,
        // rounds to 24, and ends as 12.0.
        return Math.round(points * fontScale * 2.0) / 2.0;
    }
}
