/*
 * Hands each text-format key the next id, 0, then 1 and onward, from its own static counter under
 * the class lock.
 */
package com.selnotia.format;

import com.selnotia.util.FlagSet;

/**
 * Names one attribute of a shape's text format; the keys are numbered by their own counter.
 */
public final class FontOption extends FlagSet.Key {
    private static int next = 0;

    @Override
    public int nextId() {
        synchronized (FontOption.class) {
            return next++;
        }
    }
}
