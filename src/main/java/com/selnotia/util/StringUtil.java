/*
 * hasText makes the test and isBlank negates it, so for the same arguments the two always answer
 * oppositely; a null text is never text.
 */
package com.selnotia.util;

/**
 * Tests of texts that may be missing.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** whether text has a character; with trim, a character other than white space */
    public static boolean hasText(String text, boolean trim) {
        if (text == null)
            return false;
        // trim drops only chars up to U+0020, so "\t " is blank with trim, while a no-break space
        // U+00A0 still counts as text.
        return trim ? !text.trim().isEmpty() : !text.isEmpty();
    }

    /** whether text is missing or empty; with trim, also when it is only white space */
    public static boolean isBlank(String text, boolean trim) {
        return !hasText(text, trim);
    }
}
