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
        return locale == null || locale.getLanguage().isEmpty() || locale.getLanguage().equals(Locale.ENGLISH.getLanguage());
    }
}
