/*
 * Keeps the mode as a short code through ShortValue; no codes are named here.
 */
package com.selnotia.format;

import com.selnotia.util.ShortValue;

/**
 * Whether a fill keeps the default pattern or one that was set.
 */
public final class FillMode extends ShortValue {
    public FillMode(short code) {
        super(code);
    }
}
