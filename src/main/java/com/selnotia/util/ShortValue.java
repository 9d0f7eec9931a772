/*
 * Wraps one final short, read back by getValue; the no-argument constructor gives 0.
 */
package com.selnotia.util;

/**
 * A named constant carrying a short code; constants are compared by identity, the code is what
 * a file stores for them.
 */
public class ShortValue {
    private final short value;

    public ShortValue() {
        this((short) 0);
    }

    public ShortValue(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Shows the runtime class's simple name with the code, so a ShortEnum of 3 prints as
        // ShortEnum(3).
        return getClass().getSimpleName() + "(" + value + ")";
    }
}
