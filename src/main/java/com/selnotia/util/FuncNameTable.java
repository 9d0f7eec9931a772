/*
 * Keeps a process-wide map from language code to function key to localized name; register fills it
 * and localize reads it, both under the class lock.
 */
package com.selnotia.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Localized function names by function key and language. A name without an entry for the
 * language is written as stored.
 */
public final class FuncNameTable {

    private static final Map<String, Map<Integer, String>> names = new HashMap<String, Map<Integer, String>>();

    /**
     * Enters the name that the function with key has in the language of locale.
     */
    public static synchronized void register(Locale locale, int key, String name) {
        // Entries are keyed by language alone, so en_US and en_GB share one table, and a later
        // register for the same key replaces the earlier name.
        names.computeIfAbsent(locale.getLanguage(), k -> new HashMap<Integer, String>()).put(key, name);
    }

    /**
     * The name of the function with key in the language of locale, or the stored name.
     */
    public static synchronized String localize(int key, char[] stored, Locale locale) {
        Map<Integer, String> table = locale == null ? null : names.get(locale.getLanguage());
        String name = table == null ? null : table.get(key);
        // A null locale, a language with no entries and a missing key all give a new string of the
        // stored characters.
        return name != null ? name : new String(stored);
    }
}
