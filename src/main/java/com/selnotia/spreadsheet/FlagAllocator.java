/*
 * Issues distinct single-bit masks from one static counter that all callers share.
 */
package com.selnotia.spreadsheet;

/**
 * Hands out flag bits: each call returns a bit no earlier call returned, so values taken at class
 * initialization never collide.
 */
public final class FlagAllocator {
    private static int nextBit;

    /**
     * The next free flag bit.
     * @return a single-bit mask
     * @throws IllegalStateException when all 32 bits are taken
     */
    public static synchronized int allocate() {
        if (nextBit >= 32)
            throw new IllegalStateException("no flag bit left");
        // Because of the post-increment, the first call gives 1, the second 2, and the 32nd gives
        // 1 << 31, which is the negative sign bit.
        return 1 << nextBit++;
    }
}
