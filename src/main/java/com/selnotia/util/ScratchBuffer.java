/*
 * Collects doubles by add and reads them back by index with get. clear keeps the array for the
 * next pass, while dispose lets it go. The array starts at 16 and doubles when full.
 */
package com.selnotia.util;

/**
 * A reusable growable array of doubles for intermediate values of a layout pass.
 */
public final class ScratchBuffer {
    private double[] values = new double[16];
    private int size;

    public int size() {
        return size;
    }

    public void clear() {
        // The capacity and old values stay, but get cannot reach them since it checks against
        // size.
        size = 0;
    }

    public void add(double value) {
        // Only after dispose is the array null; it is remade at the starting size.
        if (values == null)
            values = new double[16];
        if (size == values.length) {
            // Doubling: 16, then 32, then 64.
            double[] grown = new double[size * 2];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = value;
    }

    public double get(int index) {
        // Bounds are checked against size, not against the array length.
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException(String.valueOf(index));
        return values[index];
    }

    /** Releases the storage; the buffer is empty afterwards and grows again on the next add. */
    public void dispose() {
        values = null;
        size = 0;
    }
}
