/*
 * Picks default colours from a palette by series number, wrapping every eight series. It falls
 * back to a new Palette when none is given, and each call builds a fresh Color from the entry's
 * RGB.
 */
package com.selnotia.chart;

import com.selnotia.model.Palette;

import java.awt.Color;

/**
 * The automatic looks of a chart: the colours that series, points and the plot area take while
 * they have none of their own. The series fills are palette entries 24 to 31 and the series lines
 * 32 to 39, in turn; the plot area of a chart with axes is grey (entry 22).
 */
public class ChartStyles {
    public static final int FILL_INDEX = 24, LINE_INDEX = 32, PLOT_INDEX = 22;

    private final Palette palette;

    public ChartStyles(Palette palette) {
        this.palette = palette != null ? palette : new Palette();
    }

    public Palette getPalette() {
        return palette;
    }

    public Color seriesFill(int n) {
        // Series 10 takes fill entry 24 + 10 % 8 = 26; series 0 and series 8 share entry 24.
        return new Color(palette.getRgb(FILL_INDEX + n % 8));
    }

    public Color seriesLine(int n) {
        // Series 10 takes line entry 32 + 2 = 34.
        return new Color(palette.getRgb(LINE_INDEX + n % 8));
    }

    public Color plotFill() {
        return new Color(palette.getRgb(PLOT_INDEX));
    }
}
