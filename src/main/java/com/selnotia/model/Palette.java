/*
 * Holds the book's indexed colours: new-book values in 8 to 63, copies of 8 to 15 in 0 to 7, and
 * any colours set beyond 63. setColor keeps 0 to 7 in step with 8 to 15, and getColor with its
 * channel helpers reads entries. getColorIndex finds the nearest entry by squared RGB distance,
 * and mapColor uses it to give an added colour an index from 8 to 63.
 */
package com.selnotia.model;

/**
 * The color table of a book: 64 indexed colors as 0xRRGGBB (0-7 repeat the first eight of
 * 8-63, the colors a legacy file can change), plus any colors added beyond them.
 */
public class Palette {
    /** the colors of indexes 8 to 63 in a new book */
    static final int[] DEFAULT = {
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
        0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
        0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
        0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
        0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333,
    };

    /** the system foreground and background colors of a legacy file */
    public static final int SYSTEM_FOREGROUND = 64, SYSTEM_BACKGROUND = 65;

    /**
     * Starts at 64 entries and grows when setColor writes beyond the end.
     */
    private int[] colors = new int[64];

    public Palette() {
        for (int i = 8; i < 64; i++) {
            colors[i] = DEFAULT[i - 8];
        }
        // Runs after 8 to 63 are filled, so 0 to 7 receive the new-book colours of 8 to 15.
        System.arraycopy(colors, 8, colors, 0, 8);
    }

    /** The number of indexed colors, 0 to 63. */
    public static int size() {
        // Stays 64 even after the array has grown for added colours.
        return 64;
    }

    public static int red(int color) {
        // Shift and mask ignore any alpha byte; e.g. 0x336699 gives red 0x33, green 0x66 and blue
        // 0x99.
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public int getRed(int index) {
        return red(getColor(index));
    }

    public int getGreen(int index) {
        return green(getColor(index));
    }

    public int getBlue(int index) {
        return blue(getColor(index));
    }

    /** The color at index; black for an index the palette does not hold. */
    public int getColor(int index) {
        // Negative or too large indexes give 0 instead of throwing.
        return index >= 0 && index < colors.length ? colors[index] : 0;
    }

    /** The color at index as 0xRRGGBB, as the style readers ask for it. */
    public int getRgb(int index) {
        return getColor(index);
    }

    /** Sets the color at index from 0xRRGGBB (an alpha byte is dropped); 0-7 follow 8-15. */
    public void setColor(int index, int rgb) {
        if (index < 0) {
            // Negative indexes are ignored.
            return;
        }
        if (index >= colors.length) {
            // Grows to exactly index + 1; any entries between the old end and index stay 0.
            colors = java.util.Arrays.copyOf(colors, index + 1);
        }
        colors[index] = rgb & 0xFFFFFF;
        if (index >= 8 && index < 16) {
            // Works one way only: setting 0 to 7 never changes 8 to 15.
            colors[index - 8] = rgb & 0xFFFFFF;
        }
    }

    /** True while indexes 8-63 hold the colors of a new book. */
    public boolean isDefault() {
        // Compares only 8 to 63; entries 0 to 7 and those beyond 63 do not matter here.
        for (int i = 8; i < 64; i++) {
            if (colors[i] != DEFAULT[i - 8]) {
                return false;
            }
        }
        return true;
    }

    /** The index from start on whose color is nearest to rgb (the exact one when there is one). */
    public int getColorIndex(int rgb, int start) {
        // A start of 64 or more skips the loop and returns start itself.
        int best = start;
        long bestDistance = Long.MAX_VALUE;
        for (int i = Math.max(start, 0); i < 64; i++) {
            int c = colors[i];
            // E.g. 0x0000FE against 0x0000FF gives a distance of 1.
            long dr = red(c) - red(rgb), dg = green(c) - green(rgb), db = blue(c) - blue(rgb);
            long d = dr * dr + dg * dg + db * db;
            // The strict comparison keeps the lowest index among equal distances, and an exact
            // match ends the search.
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
                if (d == 0) {
                    break;
                }
            }
        }
        return best;
    }

    /**
     * The index a legacy file stores for index: the 64 indexed colors and the two system colors
     * as they are, a color added beyond them as the nearest of indexes 8-63.
     */
    public int mapColor(int index) {
        // Every index up to 65, negative ones included, is returned unchanged.
        if (index <= SYSTEM_BACKGROUND) {
            return index;
        }
        if (index < colors.length) {
            // Searching from 8 means 0 to 7 are never chosen; e.g. an added colour that was never
            // set is 0 and maps to 8.
            return getColorIndex(colors[index], 8);
        }
        // An index beyond the array maps to the system foreground, 64.
        return SYSTEM_FOREGROUND;
    }
}
