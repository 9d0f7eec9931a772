/*
 * Declares the index state that an IndexedCollection drives during copies, plus the unused flag
 * and legacy number that IndexTable's mark and sweep reads and writes.
 */
package com.selnotia.util;

/**
 * An element of an IndexedCollection: it carries the index state through which the collection
 * renumbers its entries and finds the copy of each entry within a copy context.
 */
public interface Indexed extends Mutable {
    /** Marks this element as the entry at <code>index</code> of the collection being copied into. */
    void setCopyIndex(int index, CopyContext copyinfo);

    /** As setCopyIndex(int, CopyContext), with <code>copy</code> being the entry at that index. */
    void setCopyIndex(int index, Const copy, CopyContext copyinfo);

    boolean isCopyIndex();

    int getCopyIndex();

    /**
     * IndexTable.setMark skips entries for which this is true, and IndexTable.removeUnused drops
     * them.
     */
    boolean isUnusedIndexFlag();

    void setUnusedIndexFlag();

    /**
     * IndexTable.setMark hands out consecutive numbers, from its start, through this.
     */
    void setLegacyNewIndex(int newIndex);

    /** Resets the index state and attaches the element to <code>collection</code> for a copy. */
    void prepareForCopy(IndexedCollection collection, CopyContext copyinfo);
}
