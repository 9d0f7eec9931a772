/*
 * Builds sorted, per-locale arrays of function names and their BuiltinFunc objects from the global
 * registry. forLocale returns one cached instance per locale and rebuilds it once
 * BuiltinFunc.funcCount has grown past the count recorded at the last build; create makes a new,
 * uncached instance for the given flags. refresh collects built-ins first and add-ins second,
 * keeps the first entry for each upper-cased name, sorts by the upper-cased local name, and
 * replaces both arrays. lookup and mapName search the registry itself rather than the arrays.
 */
package com.selnotia.formula;

import com.selnotia.util.FuncNameKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The function names a parser recognises, with their functions: every registered built-in and
 * add-in function under its name in the language of the lists' locale (FuncNameTable), sorted
 * by first character (then by name), so that a parser can stop at the first name that sorts
 * after the text it reads. Lists are shared per locale and rebuilt when functions were
 * registered after they were made.
 */
public final class FuncLists {
    /** Prefix that files put before the names of functions newer than the BIFF function table. */
    static final String NEW_FUNCTION_PREFIX = "_xlfn.";

    /**
     * One instance per locale, shared by all callers; a null locale is stored under Locale.ROOT.
     */
    private static final HashMap<Locale, FuncLists> byLocale = new HashMap<Locale, FuncLists>();

    /**
     * names and funcs are parallel: names[i] is the local name of funcs[i]. Both start empty, so
     * the lists hold no functions until the first refresh.
     */
    public FuncNameKey[] names = new FuncNameKey[0];
    public BuiltinFunc[] funcs = new BuiltinFunc[0];
    /** The number of registered functions when the lists were made. */
    public int count = -1;
    /** Compatibility flags of the file format the lists serve, 0 for text formulas. */
    final int flags;
    final Locale locale;

    private FuncLists(Locale locale, int flags) {
        this.locale = locale;
        this.flags = flags;
    }

    /** The lists for formulas typed in the given locale. */
    public static FuncLists forLocale(com.selnotia.util.Workbook context, Locale locale) {
        Locale key = locale != null ? locale : Locale.ROOT;
        FuncLists lists;
        // The map lock covers only the get and put. The check and the refresh then run under the
        // lock of the lists themselves, so when two threads ask for the same stale locale, the
        // second sees the new count and does not rebuild.
        synchronized (byLocale) {
            lists = byLocale.get(key);
            if (lists == null)
                byLocale.put(key, lists = new FuncLists(key, 0));
        }
        synchronized (lists) {
            // A new instance has count -1, so the first call always builds the lists. forLocale
            // always leaves hidden functions out and includes add-ins.
            if (lists.count < BuiltinFunc.funcCount)
                lists.refresh(context, false, true);
        }
        return lists;
    }

    /** New lists for reading formulas of a file written with the given compatibility flags. */
    public static FuncLists create(com.selnotia.util.Workbook context, int flags) {
        FuncLists lists = new FuncLists(Locale.ROOT, flags);
        lists.refresh(context, false, true);
        return lists;
    }

    /**
     * Rebuilds the lists from the functions registered now: built-ins and, with withAddins, the
     * add-in functions. Functions without a name are never listed; copies that a later
     * registration replaced are listed only with withHidden.
     */
    public synchronized void refresh(com.selnotia.util.Workbook book, boolean withHidden, boolean withAddins) {
        ArrayList<BuiltinFunc> found = new ArrayList<BuiltinFunc>();
        HashSet<String> seen = new HashSet<String>();
        // Holding the registry lock while collecting and reading funcCount makes the recorded
        // count match the functions that were collected.
        synchronized (BuiltinFunc.registry) {
            collect(BuiltinFunc.registry.builtins, found, seen, withHidden);
            // seen is shared by both calls and built-ins are collected first, so a built-in name
            // hides an add-in with the same name.
            if (withAddins)
                collect(BuiltinFunc.registry.addins, found, seen, withHidden);
            count = BuiltinFunc.funcCount;
        }
        found.sort(new Comparator<BuiltinFunc>() {
            public int compare(BuiltinFunc a, BuiltinFunc b) {
                // The sort key is the upper-cased local name; the duplicate check in collect uses
                // the upper-cased registered name.
                return upper(localName(a)).compareTo(upper(localName(b)));
            }
        });
        FuncNameKey[] newNames = new FuncNameKey[found.size()];
        BuiltinFunc[] newFuncs = new BuiltinFunc[found.size()];
        for (int i = 0; i < newNames.length; i++) {
            newFuncs[i] = found.get(i);
            newNames[i] = new FuncNameKey(new String(localName(newFuncs[i])));
        }
        // Whole new arrays replace the old ones rather than being changed in place.
        funcs = newFuncs;
        names = newNames;
    }

    /**
     * The newest registration of each name is kept: a list holds later registrations of a name
     * ahead of earlier ones. The catch-all entry "*" and, unless withHidden, functions no
     * longer in use are skipped.
     */
    private static void collect(BuiltinFunc head, ArrayList<BuiltinFunc> found, HashSet<String> seen, boolean withHidden) {
        for (BuiltinFunc f = head; f != null; f = f.next) {
            // Null or empty names and the single-character name "*" are never listed.
            if (f.nameChars == null || f.nameChars.length == 0 || (f.nameChars.length == 1 && f.nameChars[0] == '*'))
                continue;
            if (!withHidden && !f.available)
                continue;
            // seen holds upper-cased names, so "Sum" and "SUM" count as one name; the first one
            // met in list order is kept.
            if (seen.add(upper(f.nameChars)))
                found.add(f);
        }
    }

    /** The name of the function in the language of the lists' locale. */
    private char[] localName(BuiltinFunc f) {
        // The locale is compared by identity with Locale.ROOT, the key that forLocale and create
        // use for root lists. A negative nameKey keeps the registered name in every locale.
        if (locale == Locale.ROOT || f.nameKey < 0)
            return f.nameChars;
        return com.selnotia.util.FuncNameTable.localize(f.nameKey, f.nameChars, locale).toCharArray();
    }

    private static String upper(char[] name) {
        // Upper-casing with Locale.ROOT keeps the keys independent of the default locale, where
        // case rules such as Turkish dotted i differ.
        return new String(name).toUpperCase(Locale.ROOT);
    }

    /** The function registered under the name, ignoring case, or null. */
    public static BuiltinFunc lookup(String name) {
        // A null or empty name returns null without taking the registry lock.
        if (name == null || name.isEmpty())
            return null;
        synchronized (BuiltinFunc.registry) {
            // Built-ins are searched before add-ins. Unlike collect, this skips neither
            // unavailable functions nor the "*" entry.
            BuiltinFunc f = find(BuiltinFunc.registry.builtins, name);
            return f != null ? f : find(BuiltinFunc.registry.addins, name);
        }
    }

    private static BuiltinFunc find(BuiltinFunc head, String name) {
        for (BuiltinFunc f = head; f != null; f = f.next)
            if (f.nameChars != null && name.equalsIgnoreCase(new String(f.nameChars)))
                return f;
        return null;
    }

    /**
     * The prefix under which files store the name of a function that is newer than the BIFF
     * function table (one registered under function number 255 by the library itself), or
     * null for every other name.
     */
    public static String mapName(String name) {
        BuiltinFunc f = lookup(name);
        // The prefix is returned only for a name found in the registry whose function number is
        // eAddin and which is not an AddinFunc. An AddinFunc or an unknown name returns null.
        if (f == null || f.m_eFuncNum != BuiltinFunc.eAddin || f instanceof com.selnotia.AddinFunc)
            return null;
        return NEW_FUNCTION_PREFIX;
    }
}
