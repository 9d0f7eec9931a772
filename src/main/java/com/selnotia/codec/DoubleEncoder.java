/*
 * Writes a double's raw bits, NaN payloads included, into eight bytes starting at offset, lowest
 * byte first.
 */
package com.selnotia.codec;

/**
 * Stores a double as the 8 little-endian bytes of its IEEE 754 form.
 */
public final class DoubleEncoder {

    public static void putDouble(double value, byte[] buffer, int offset) {
        long bits = Double.doubleToRawLongBits(value);
        for (int k = 0; k < 8; k++) {
            buffer[offset + k] = (byte)(bits >>> (8 * k));
        }
    }
}
