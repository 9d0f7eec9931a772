/*
 * Implements wildcard matching with a greedy scan that backtracks only to the most recent star.
 */
package com.selnotia.util;

/**
 * Matches names against a wildcard pattern in which '?' stands for any single character and '*'
 * for any run of characters, including none. Characters are compared exactly.
 */
public class WildcardSearch {
    /**
     * Whether the whole of <code>name</code> matches <code>pattern</code>.
     */
    public boolean matches(String name, String pattern) {
        // Two nulls match; a null against a string does not.
        if (name == null || pattern == null)
            return name == pattern;
        int n = 0, p = 0;
        // Where the last '*' was seen and where in the name its run started, to retry from there
        // with one more character taken by the star.
        int starP = -1, starN = 0;
        while (n < name.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == name.charAt(n))) {
                n++;
                p++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                starP = p++;
                starN = n;
            } else if (starP >= 0) {
                p = starP + 1;
                n = ++starN;
            } else {
                return false;
            }
        }
        // Stars left at the end of the pattern match the empty rest of the name.
        while (p < pattern.length() && pattern.charAt(p) == '*')
            p++;
        return p == pattern.length();
    }
}
