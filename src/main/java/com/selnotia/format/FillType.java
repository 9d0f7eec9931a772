/*
 * Wraps the short pattern code in a ShortValue; Gradient takes -1, which is outside the 2 to 18
 * that a file stores.
 */
package com.selnotia.format;

import com.selnotia.util.ShortValue;

/**
 * A fill pattern of a shape or cell, with the pattern code (2 to 18) that a file stores for it.
 */
public final class FillType extends ShortValue {
    /** a gradient of two colours, which has no pattern code */
    public static final FillType Gradient = new FillType((short) -1);

    public FillType(short code) {
        super(code);
    }
}
