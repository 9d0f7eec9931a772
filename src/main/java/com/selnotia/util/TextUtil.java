/*
 * Fills numbered placeholders in message patterns; the class holds only static methods, and its
 * private constructor keeps it from being instantiated.
 */
package com.selnotia.util;

/**
 * Text helpers for messages and default names.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * The pattern with each %1 to %9 replaced by the argument of that number; a % followed by
     * anything else, or by a number without argument, is kept as it is.
     */
    public static String format(String pattern, String... args) {
        if (pattern == null)
            return null;
        StringBuilder out = new StringBuilder(pattern.length() + 16);
        int length = pattern.length();
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < length) {
                // The digit after % becomes a zero-based index, so "%2 of %1" with ("a", "b")
                // gives "b of a", while "%0", "%x" and a trailing % fall through and are kept.
                int n = pattern.charAt(i + 1) - '1';
                if (n >= 0 && n < 9 && n < args.length) {
                    out.append(args[n]);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
