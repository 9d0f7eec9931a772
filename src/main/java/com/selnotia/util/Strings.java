/*
 * substitute copies the pattern into a builder piece by piece between occurrences of "%1",
 * appending arg in place of each. A null pattern or arg throws NullPointerException.
 */
package com.selnotia.util;

/**
 * Helpers for message patterns.
 */
public final class Strings {

    private Strings() {
    }

    /** The pattern with every "%1" replaced by <code>arg</code>: "Group%1" and "3" give "Group3". */
    public static String substitute(String pattern, String arg) {
        StringBuilder sb = new StringBuilder(pattern.length() + arg.length());
        int from = 0;
        // The search resumes after the replaced "%1" in the pattern, so "%1%1" with "x" gives "xx"
        // and a "%1" inside arg is never replaced.
        for (int i; (i = pattern.indexOf("%1", from)) >= 0; from = i + 2)
            sb.append(pattern, from, i).append(arg);
        return sb.append(pattern, from, pattern.length()).toString();
    }
}
