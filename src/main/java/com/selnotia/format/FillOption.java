/*
 * Hands each fill key the next id, 0, then 1 and onward, from a static counter under the class
 * lock.
 */
package com.selnotia.format;

import com.selnotia.util.FlagSet;

/**
 * Names one attribute of a fill format; the keys of a fill format are numbered by their own counter.
 */
public final class FillOption extends FlagSet.Key {
    private static int next = 0;

    @Override
    public int nextId() {
        synchronized (FillOption.class) {
            return next++;
        }
    }
}
