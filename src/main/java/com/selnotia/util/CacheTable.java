/*
 * Interns cache records. add returns the stored record that compares equal to the one given, or
 * else appends the given one and stamps its position, so each distinct record gets one index that
 * get can map back. All three methods synchronize on the table.
 */
package com.selnotia.util;

/**
 * The cache records of a book, each kept once and numbered by its place in entries.
 */
public class CacheTable {
    /** The records by index; the array has exactly one slot per record. */
    public CacheRecord[] entries = new CacheRecord[0];

    /**
     * The record of the table equal to record; when there is none, record is added and given the
     * next index.
     */
    public synchronized CacheRecord add(CacheRecord record) {
        // Equality here means compare returns 0, and every stored record is checked in turn.
        for (CacheRecord e : entries)
            if (e.compare(record) == 0)
                return e;
        CacheRecord[] grown = java.util.Arrays.copyOf(entries, entries.length + 1);
        grown[entries.length] = record;
        // The new index is the old length, so the fourth distinct record gets index 3.
        record.setLegacyNewIndex(entries.length);
        entries = grown;
        return record;
    }

    /** The record at index, or null when the table has none there. */
    public synchronized CacheRecord get(int index) {
        return index >= 0 && index < entries.length ? entries[index] : null;
    }

    public synchronized int size() {
        return entries.length;
    }
}
