/*
 * Holds a fill as a pattern code, two ARGB colours and an automatic flag, and turns it into the
 * one AWT colour that stands for it. That colour is the series palette colour when the fill is
 * automatic, nothing for pattern 0, the foreground for solid, and a weighted mix of both colours
 * for a hatch.
 */
package com.selnotia.format;

import com.selnotia.model.ColorRef;
import com.selnotia.model.Palette;

import java.awt.Color;

/**
 * The paint a fill draws with: no fill, a colour (with alpha), a pattern of a foreground over a
 * background colour, or the automatic colour, which for a series is the chart's automatic fill
 * of its index.
 */
public class FillPaint {
    /** The first palette index of the automatic series fills. */
    public static final int AUTO_SERIES_INDEX = 24;

    /**
     * The defaults give a solid fill of foreground 0 over opaque white; seriesIndex -1 means no
     * series.
     */
    protected int pattern = 1;
    protected int foreground;
    protected int background = 0xFFFFFFFF;
    protected boolean auto;
    protected int seriesIndex = -1;

    /** The automatic fill: white for a chart element, the series colour once a series index is set. */
    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public boolean isAuto() {
        return auto;
    }

    /** A plain colour as ARGB; 0 (transparent) is no fill. */
    public void setColor(int argb) {
        auto = false;
        // Only argb exactly 0 means no fill. 0x00FF0000 stays pattern 1 and, because toColor reads
        // a zero top byte as opaque, draws opaque red.
        pattern = argb == 0 ? 0 : 1;
        foreground = argb;
    }

    /** A pattern (0 none, 1 solid, 2 and up the hatches) of the two ARGB colours. */
    public void configure(int pattern, int foreground, int background, boolean auto) {
        this.pattern = pattern;
        this.foreground = foreground;
        this.background = background;
        this.auto = auto;
    }

    public void setSeriesIndex(int index) {
        seriesIndex = index;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public boolean isNone() {
        // An automatic fill is never none, whatever its pattern.
        return !auto && pattern == 0;
    }

    public int getPattern() {
        return pattern;
    }

    /**
     * The colour the fill draws with, null for no fill. A pattern is drawn as the mix of its two
     * colours in the share of the pattern's foreground (half for the hatches, more for the dense
     * greys).
     */
    public Color toColor(Palette palette) {
        if (auto) {
            if (seriesIndex < 0) {
                return Color.WHITE;
            }
            // Series cycle through eight palette entries, so series 10 takes index 24 + 2 = 26.
            // The colour is opaque, and a null palette falls back to the default RGB of that
            // index.
            int index = AUTO_SERIES_INDEX + seriesIndex % 8;
            return new Color(palette != null ? palette.getRgb(index) : ColorRef.defaultRgb(index));
        }
        if (pattern == 0) {
            return null;
        }
        Color fore = new Color(foreground, (foreground >>> 24) != 0);
        if (pattern == 1) {
            return fore;
        }
        Color back = new Color(background, (background >>> 24) != 0);
        // Example: pattern 3, black over white, gives each channel 0 * 0.75 + 255 * 0.25 = 63.75,
        // which rounds to 64; alpha is mixed the same way.
        double share = pattern == 3 ? 0.75 : pattern == 4 ? 0.25 : pattern == 17 ? 0.125 : pattern == 18 ? 0.0625 : 0.5;
        return new Color((int) Math.round(fore.getRed() * share + back.getRed() * (1 - share)),
                (int) Math.round(fore.getGreen() * share + back.getGreen() * (1 - share)),
                (int) Math.round(fore.getBlue() * share + back.getBlue() * (1 - share)),
                (int) Math.round(fore.getAlpha() * share + back.getAlpha() * (1 - share)));
    }
}
