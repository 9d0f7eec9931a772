/*
 * Writes an int low byte first. The shifts are signed, so -1 gives four 0xFF bytes.
 */
package com.selnotia.crypto;

/**
 * Integers as bytes in the little-endian order of the file formats.
 */
public final class IntBytes {

    private IntBytes()
    {
    }

    /**
     * the four bytes of i, low byte first: 1 gives {1, 0, 0, 0}
     */
    public static byte[] toBytes(int i)
    {
        return new byte[] {(byte)i, (byte)(i >> 8), (byte)(i >> 16), (byte)(i >> 24)};
    }
}
