/*
 * Decodes the seven-character _xHHHH_ escapes in a string into the characters they stand for,
 * leaving all other text as it is.
 */
package com.selnotia.util;

/** Decoding of the "_xHHHH_" escapes that SpreadsheetML uses for characters XML cannot carry. */
public final class EscapeUtil {

    /**
     * Replaces every "_xHHHH_" (four hex digits) by the character it codes; "_x005F_" gives a plain
     * underscore, so "_x005F_x0041_" decodes to the literal "_x0041_". Null stays null.
     */
    public static String decode(String s) {
        // Text without "_x" comes back as the same string, with nothing copied.
        if(s == null || s.indexOf("_x") < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while(i < s.length()) {
            if(i + 7 <= s.length() && s.charAt(i) == '_' && s.charAt(i + 1) == 'x' && s.charAt(i + 6) == '_'
                    && isHex(s, i + 2, i + 6)) {
                out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                // Scanning resumes after the escape and never reads decoded output again: in
                // "_x005F_x0041_" the first escape gives '_', and the "x0041_" that follows does
                // not start with '_', so it is copied as it stands.
                i += 7;
            }
            else {
                out.append(s.charAt(i++));
            }
        }
        return out.toString();
    }

    private static boolean isHex(String s, int from, int to) {
        for(int i = from; i < to; i++) {
            if(Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
