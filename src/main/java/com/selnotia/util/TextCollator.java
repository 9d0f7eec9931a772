/*
 * Takes its locale from the workbook's format factory, falling back to Locale.ROOT when the book,
 * its factory or that locale is missing. compare makes strings of the given lengths from the two
 * char arrays and folds both through fold when case is ignored. It then orders them by
 * String.compareTo, that is by UTF-16 code units rather than by a locale's collation.
 */
package com.selnotia.util;

import java.util.Locale;

/**
 * Compares texts as a book does: case is ignored in the book's locale when asked, so that
 * "STRASSE" and "strasse" match in every locale and "I" matches the dotless "ı" in Turkish.
 */
public class TextCollator {

    private final Locale locale;

    public TextCollator(Workbook book) {
        Locale l = null;
        if (book != null && book.getFormatFactory() != null)
            l = book.getFormatFactory().locale;
        locale = l != null ? l : Locale.ROOT;
    }

    public final Locale getLocale() {
        return locale;
    }

    /** The text that every text matching <code>s</code> ignoring case folds to. */
    public final String fold(String s) {
        // Upper-casing first expands "ß" to "SS", so "Straße" and "strasse" both fold to
        // "strasse".
        return s.toUpperCase(locale).toLowerCase(locale);
    }

    /**
     * Compares <code>alen</code> characters of <code>a</code> with <code>blen</code> of
     * <code>b</code>: 0 when equal, else negative or positive as <code>a</code> sorts first.
     */
    public final int compare(char[] a, int alen, char[] b, int blen, boolean ignoreCase) {
        String s = new String(a, 0, alen), t = new String(b, 0, blen);
        if (ignoreCase) {
            s = fold(s);
            t = fold(t);
        }
        // signum narrows the result to -1, 0 or 1.
        return Integer.signum(s.compareTo(t));
    }
}
