/*
 * Two static helpers on packed ARGB integers: a fixed-width hex form and a test for a non-zero top
 * byte.
 */
package com.selnotia.format;

/** Helpers for colors held as 32-bit ARGB integers. */
public final class ColorUtil {

    /** The color as eight upper-case hex digits AARRGGBB, as SpreadsheetML writes rgb attributes. */
    public static String toHex(int argb) {
        String hex = Integer.toHexString(argb).toUpperCase();
        StringBuilder sb = new StringBuilder(8);
        // Pads to eight digits because toHexString drops leading zeros: 0x00FF00 gives FF00, which
        // is written as 0000FF00.
        for(int i = hex.length(); i < 8; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }

    /** Whether the value carries an alpha byte, that is, its top byte is not zero. */
    public static boolean hasAlpha(int argb) {
        return (argb >>> 24) != 0;
    }
}
