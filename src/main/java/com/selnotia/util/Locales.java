/*
 * Looks a locale's country up in two parallel arrays, COUNTRIES and CODES, which must stay equal
 * in length and match position by position.
 */
package com.selnotia.util;

import java.util.Locale;

/**
 * The country codes that binary workbooks store for a locale: the international dialling code of
 * the locale's country, 1 (United States) when the country is not known.
 */
public final class Locales {

    /**
     * Each country appears once, so the first match is the only one; RU and KZ both map to 7.
     */
    private static final String[] COUNTRIES = {
        "US", "CA", "RU", "GR", "NL", "BE", "FR", "ES", "HU", "IT", "CH", "AT", "GB", "DK", "SE", "NO", "PL", "DE", "MX",
        "BR", "AR", "CL", "CO", "AU", "NZ", "TH", "JP", "KR", "VN", "CN", "TR", "IN", "PT", "IE", "IS", "FI", "CZ", "SK",
        "SI", "HR", "RS", "RO", "BG", "UA", "EE", "LV", "LT", "HK", "TW", "IL", "SA", "AE", "EG", "ZA", "SG", "MY", "ID",
        "PH", "PK", "LU", "MT", "CY", "IR", "QA", "KW", "BY", "KZ", "MA", "TN", "DZ", "PE", "VE", "UY", "PY", "BO", "EC"
    };

    private static final int[] CODES = {
        1, 2, 7, 30, 31, 32, 33, 34, 36, 39, 41, 43, 44, 45, 46, 47, 48, 49, 52,
        55, 54, 56, 57, 61, 64, 66, 81, 82, 84, 86, 90, 91, 351, 353, 354, 358, 420, 421,
        386, 385, 381, 40, 359, 380, 372, 371, 370, 852, 886, 972, 966, 971, 20, 27, 65, 60, 62,
        63, 92, 352, 356, 357, 98, 974, 965, 375, 7, 212, 216, 213, 51, 58, 598, 595, 591, 593
    };

    /** the country code of locale; Canada has code 2 in workbooks, unlike its dialling code */
    public static int toCountryCode(Locale locale) {
        // Example: Locale.FRANCE has country FR at position 6, giving 33; a null locale or one
        // without a country matches nothing and gives 1, the same code as US.
        String country = locale == null ? "" : locale.getCountry();
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i].equals(country)) {
                return CODES[i];
            }
        }
        return 1;
    }
}
