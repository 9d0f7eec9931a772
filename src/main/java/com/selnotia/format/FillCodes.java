/*
 * Adds only the bounds of pattern codes to FillPaint; isValidCode accepts 0 through 18 inclusive
 * and rejects negatives.
 */
package com.selnotia.format;

/**
 * A fill paint given by a pattern code: 0 no pattern, 1 solid, 2 to 18 the patterns of
 * {@link FillFormat}.
 */
public class FillCodes extends FillPaint {
    public static final short NONE = 0;
    public static final short SOLID = 1;
    public static final short LAST = 18;

    public static boolean isValidCode(short code) {
        return code >= NONE && code <= LAST;
    }
}
