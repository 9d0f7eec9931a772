/*
 * Supplies random salts from one shared SecureRandom and joins byte arrays for the password
 * hashing in Hashing.
 */
package com.selnotia.crypto;

import java.security.SecureRandom;

/**
 * Byte array helpers for password hashing: random salts and concatenation.
 */
public final class Bytes {

    private static final SecureRandom random = new SecureRandom();

    private Bytes()
    {
    }

    /**
     * n bytes from a cryptographically strong generator
     */
    public static byte[] random(int n)
    {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * a followed by b in a new array
     */
    public static byte[] concat(byte[] a, byte[] b)
    {
        // Neither array may be null. concat({1,2}, {3}) gives {1,2,3}, and an empty side just
        // copies the other.
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
