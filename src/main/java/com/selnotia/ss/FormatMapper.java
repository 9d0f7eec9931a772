/*
 * Scales column widths by 256 in one direction or the other, and only when the book keeps widths
 * in whole characters. Every other kind and mode passes sizes through unchanged, and the stored
 * sheet, views and pixels flag are not used in the mapping.
 */
package com.selnotia.ss;

/**
 * Converts a size of a sheet between the units the book keeps it in and the units of a file
 * record: column widths (kind 3) kept in whole characters become 1/256 of a character.
 */
public class FormatMapper {
    /** Kind of size: a column width. */
    public static final int COLUMN_WIDTH = 3;
    /** Book mode: column widths kept in whole characters. */
    public static final int CHARACTER_UNITS = 1;

    private final int kind;
    private final WorksheetImpl sheet;
    private final SheetWindowView from;
    private final SheetWindowView to;
    private final boolean pixels;
    private final int mode;

    public FormatMapper(int kind, WorksheetImpl sheet, SheetWindowView from, SheetWindowView to, boolean pixels, int mode) {
        this.kind = kind;
        this.sheet = sheet;
        this.from = from;
        this.to = to;
        this.pixels = pixels;
        this.mode = mode;
    }

    /**
     * The size in record units; with <code>back</code>, a size in record units back in the
     * book's units.
     */
    public int map(int size, boolean back) {
        // Sizes of any other kind, or of any other mode, come back unchanged.
        if (kind != COLUMN_WIDTH || mode != CHARACTER_UNITS)
            return size;
        // A width of 8 maps to 2048; mapped back, both 2048 and 2100 give 8, because integer
        // division drops the fraction.
        return back ? size / 256 : size * 256;
    }
}
