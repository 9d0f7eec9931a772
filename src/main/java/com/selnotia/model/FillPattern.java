/*
 * Numbers the patterns as stored and decides from the number alone whether a pattern's two colours
 * are kept in swapped order.
 */
package com.selnotia.model;

/**
 * Fill patterns of a cell format, numbered as the xls cell-format record numbers them.
 */
public final class FillPattern {
    public static final int NONE = 0;
    public static final int SOLID = 1;
    public static final int LAST = 18;

    private FillPattern() {
    }

    /**
     * Whether the record keeps a pattern's two colours the other way round from the cell format.
     * Cell formats hold the pattern colour as the foreground and the other as the background, in
     * the order of the record, for every pattern up to {@link #LAST}.
     */
    public static boolean isReversed(int pattern) {
        // Only numbers above 18 count as reversed, so NONE, SOLID and every pattern up to LAST are
        // not.
        return pattern > LAST;
    }
}
