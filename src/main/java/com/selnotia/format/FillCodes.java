package com.selnotia.format;

/**
 * The pattern codes of a fill: 0 no pattern, 1 solid, 2 to 18 the patterns of {@link FillFormat}.
 */
public final class FillCodes {
    public static final short NONE = 0;
    public static final short SOLID = 1;
    public static final short LAST = 18;

    private FillCodes() {
    }

    public static boolean isValidCode(short code) {
        return code >= NONE && code <= LAST;
    }
}
