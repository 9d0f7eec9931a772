package com.selnotia.util;

/**
 * A table that keeps one entry per distinct value and hands out its index.
 */
public interface Indexing {
    /** The index of the entry equal to <code>element</code>, storing the element when none is. */
    int indexOf(Indexed element);

    /** The stored entry equal to <code>element</code>, storing the element when none is. */
    Mutable put(Indexed element);
}
