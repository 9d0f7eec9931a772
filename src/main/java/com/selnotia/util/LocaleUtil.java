/*
 * Answers two locale questions: whether function names stay in their stored form, and which paper
 * size a new sheet gets from the book's format locale.
 */
package com.selnotia.util;

import java.util.Locale;

/**
 * Locale questions of formula text.
 */
public final class LocaleUtil {

    /**
     * True for the locale whose function names are the stored (English) ones: no locale, the
     * root locale or any English one.
     */
    public static boolean isDefaultLocale(Locale locale) {
        // Only the language counts, so en_GB and en_US are both default, and Locale.ROOT is too
        // because its language is empty.
        return locale == null || locale.getLanguage().isEmpty() || locale.getLanguage().equals(Locale.ENGLISH.getLanguage());
    }

    /** Countries whose usual paper is US Letter; everywhere else it is A4. */
    private static final java.util.Set<String> LETTER_COUNTRIES = new java.util.HashSet<String>(
            java.util.Arrays.asList("US", "CA", "MX", "PH", "CL", "CO", "VE", "PR", "GT", "CR", "PA", "DO", "SV", "NI", "BO"));

    /** The paper size code of a new sheet in the book's locale: 1 (Letter) or 9 (A4). */
    public static short getDefaultPaperSize(Workbook book) {
        // No book, no locale or no country all give an empty country, which is not in the set, so
        // the result is 9 (A4).
        Locale locale = book != null ? book.getFormatFactory().locale : null;
        String country = locale != null ? locale.getCountry() : "";
        return LETTER_COUNTRIES.contains(country) ? (short) 1 : (short) 9;
    }
}
