/*
 * Extends Color2 with the theme slot, base color and tint that produced the color, all fixed at
 * construction. A static lookup reads a built-in table of twelve default theme colors.
 */
package com.selnotia.format;

import java.awt.Color;

/**
 * A color taken from the document theme: it keeps the theme slot, the untinted base color and the
 * tint alongside the resulting color.
 */
public class ThemeColor extends Color2 {
    /**
     * The colors of the default theme by SpreadsheetML theme index: light 1, dark 1, light 2,
     * dark 2, accents 1 to 6, hyperlink and followed hyperlink.
     */
    private static final int[] DEFAULT_THEME = {
        0xFFFFFF, 0x000000, 0xEEECE1, 0x1F497D, 0x4F81BD, 0xC0504D,
        0x9BBB59, 0x8064A2, 0x4BACC6, 0xF79646, 0x0000FF, 0x800080 };

    private final int themeIndex;
    private final int baseRgb;
    private final double tint;

    public ThemeColor(Color2 color, int themeIndex, int baseRgb, double tint) {
        // Masking with 0xFF keeps the index in 0..255, so an index of 264 becomes 8.
        super(color.getIndex() & 0xFF, color.getRgb());
        this.themeIndex = themeIndex;
        this.baseRgb = baseRgb;
        this.tint = tint;
    }

    public int getThemeIndex() {
        return themeIndex;
    }

    /** The theme color before the tint was applied. */
    public int getBaseRgb() {
        return baseRgb;
    }

    public double getTint() {
        return tint;
    }

    /** The default theme's color at the given theme index; indexes outside 0..11 give black. */
    public static Color getThemeColor(int index) {
        // Any index outside the table, negative ones included, falls back to rgb 0.
        return new Color(index >= 0 && index < DEFAULT_THEME.length ? DEFAULT_THEME[index] : 0);
    }

    /**
     * Only forwards to getThemeColor, so both names give the same colors.
     */
    public static Color getColor(int index) {
        return getThemeColor(index);
    }
}
