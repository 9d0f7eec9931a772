/*
 * Parses a number shaped by given separators out of a text buffer, keeping a cursor so that a
 * caller can read a number, trim trailing spaces and then check for the end. parse accepts leading
 * spaces and a sign, digits with group and decimal separators, an optional exponent and trailing
 * percent signs. It moves the cursor only on success.
 */
package com.selnotia.formula;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.NumberPattern;

/**
 * Reads a number from text with given group and decimal separators (NUMBERVALUE): spaces are
 * ignored, group separators may stand anywhere before the decimal separator, one or more
 * trailing percent signs divide by 100 each.
 */
class NumberReader {

    private String text = "";
    private int pos;
    /** The number read by the last successful parse. */
    double value;

    void setText(CharBuffer chars) {
        text = chars == null ? "" : chars.toString();
        pos = 0;
    }

    /**
     * Reads the number from the current position; false, leaving the position, when no digit
     * stands there.
     */
    boolean parse(NumberPattern group, NumberPattern decimal) {
        // Collects only digits and at most one '.', so the string is in Java's own number format
        // whatever the separators are.
        StringBuilder digits = new StringBuilder();
        int i = pos;
        boolean point = false;
        boolean any = false;
        boolean negative = false;
        while (i < text.length() && Character.isWhitespace(text.charAt(i)))
            i++;
        // One sign is taken; the digit loop below skips spaces, so "- 5" reads as -5.
        if (i < text.length() && (text.charAt(i) == '-' || text.charAt(i) == '+'))
            negative = text.charAt(i++) == '-';
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
                any = true;
            } else if (c == decimal.symbol && !point) {
                digits.append('.');
                point = true;
            } else if (c == group.symbol && !point) {
                continue;
            } else if (Character.isWhitespace(c)) {
                continue;
            } else
                break;
        }
        // A sign or separators without any digit do not count, and the position stays where it
        // was.
        if (!any)
            return false;
        double v = Double.parseDouble(digits.toString());
        // The exponent is taken only when at least one digit follows the e and its sign; in "3e"
        // or "3e+" the e is left unread and the cursor stops before it.
        if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
            int j = i + 1;
            StringBuilder exp = new StringBuilder();
            if (j < text.length() && (text.charAt(j) == '-' || text.charAt(j) == '+'))
                exp.append(text.charAt(j++));
            while (j < text.length() && Character.isDigit(text.charAt(j)))
                exp.append(text.charAt(j++));
            if (exp.length() > 0 && Character.isDigit(exp.charAt(exp.length() - 1))) {
                v *= Math.pow(10, Integer.parseInt(exp.toString()));
                i = j;
            }
        }
        // Each percent sign divides once, so "5%%" gives 0.0005; spaces between and after the
        // signs are consumed too.
        while (i < text.length() && (text.charAt(i) == '%' || Character.isWhitespace(text.charAt(i)))) {
            if (text.charAt(i) == '%')
                v /= 100.0;
            i++;
        }
        // Worked example with group ',' and decimal '.': " -1,234.5e1%" collects "1234.5", the
        // exponent makes 12345, the percent sign 123.45, and the sign -123.45.
        value = negative ? -v : v;
        pos = i;
        return true;
    }

    /** Skips spaces at the current position. */
    void trim() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    boolean isAtEnd() {
        return pos >= text.length();
    }
}
