/*
 * Holds the bits still to yield in one int, which next consumes.
 */
package com.selnotia.util;

/**
 * Walks the set bits of a mask from the lowest up, yielding each as its 1-based position: the mask
 * 0b1000101 yields 1, 3 and 7.
 */
public final class BitIterator {
    private int bits;

    public BitIterator(int mask) {
        bits = mask;
    }

    public boolean hasNext() {
        return bits != 0;
    }

    /** The position of the next set bit, counted from 1; the bit is consumed. */
    public int next() {
        if (bits == 0)
            throw new java.util.NoSuchElementException();
        // With bits 0b1100 there are two trailing zeros, so next returns 3, and bits & (bits - 1)
        // clears that lowest bit, leaving 0b1000.
        int position = Integer.numberOfTrailingZeros(bits) + 1;
        bits &= bits - 1;
        return position;
    }
}
