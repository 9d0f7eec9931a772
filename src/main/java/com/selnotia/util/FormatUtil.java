/*
 * Classifies a book locale id by the language of the Locale that BookSupport derives from it; the
 * country plays no part.
 */
package com.selnotia.util;

import java.util.Locale;

/**
 * Locale classification used when choosing formats: 0 for languages written left to right in
 * Latin, Greek or Cyrillic script, 2 Chinese, 3 Korean, 4 right-to-left scripts, 5 Thai and
 * 6 Japanese (the FormatTable kinds).
 */
public final class FormatUtil {

    private FormatUtil() {
    }

    /** The locale class of a book locale id (see BookSupport for the id form). */
    public static int getLocaleCode(int localeId) {
        Locale locale = BookSupport.localeOf(localeId);
        switch (locale.getLanguage()) {
            case "ja":
                return FormatTable.KIND_JAPANESE;
            case "zh":
                return 2;
            case "ko":
                return 3;
            // Hebrew is listed under both its current code he and the legacy code iw, which Java's
            // Locale has reported for it.
            case "ar": case "he": case "iw": case "fa": case "ur": case "yi":
                return 4;
            case "th":
                return 5;
            default:
                // Any language not listed, the empty one included, falls to the western kind.
                return FormatTable.KIND_WESTERN;
        }
    }
}
