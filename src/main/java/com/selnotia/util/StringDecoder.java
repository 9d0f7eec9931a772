/*
 * decode copies the text into a builder in one pass. Each underscore, lower-case x, four hex
 * digits and underscore are replaced by the one char whose code they give. isHex checks the four
 * digits first, and text without "_x" is returned as given.
 */
package com.selnotia.util;

/**
 * Decodes the escapes workbook XML uses for characters XML cannot hold: "_xHHHH_" stands for the
 * character with hexadecimal code HHHH, and "_x005F_" escapes an underscore that would otherwise
 * start such an escape.
 */
public final class StringDecoder {
    public static String decode(String s) {
        if (s == null || s.indexOf("_x") < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // i + 6 < n makes the closing underscore readable; "_x0041_" becomes "A", and a run
            // failing any check is copied char by char.
            if (c == '_' && i + 6 < n && s.charAt(i + 1) == 'x' && s.charAt(i + 6) == '_' && isHex(s, i + 2, i + 6)) {
                // Four hex digits reach at most 0xFFFF, so the value always fits a char.
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                // With the loop's own step, all seven chars are skipped. Output is not rescanned,
                // so "_x005F_x0041_" decodes to "_x0041_".
                i += 6;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++)
            if (Character.digit(s.charAt(i), 16) < 0)
                return false;
        return true;
    }
}
