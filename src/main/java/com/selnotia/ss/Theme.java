/*
 * Namespaces ColorScheme, a nested type with only a public no-argument constructor.
 */
package com.selnotia.ss;

/**
 * The theme of a book.
 */
public class Theme {

    /**
     * the colors of a theme
     */
    public static class ColorScheme {

        public ColorScheme()
        {
        }
    }
}
