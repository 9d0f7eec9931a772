/*
 * Wraps one MD5 MessageDigest that is reset before each use, so one instance must not be shared by
 * concurrent threads. A missing MD5 provider becomes an IllegalStateException at construction.
 */
package com.selnotia.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of the legacy file encryption: 16 bytes over the first bytes of a buffer.
 */
public class HashDigest {
    private final MessageDigest md5;

    public HashDigest() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Size of a buffer holding n bytes of message and the digest's padding: a whole number of
     * 64-byte blocks with room for the 0x80 byte and the 8-byte length.
     */
    public static int paddedSize(int n) {
        // Needs n+9 bytes rounded up to a multiple of 64: n = 55 gives 64, and n = 56 gives 128.
        return ((n + 8) / 64 + 1) * 64;
    }

    /**
     * Digests the first length bytes of input into out, or into a new 16-byte array when out is
     * null; returns the array holding the digest.
     */
    public byte[] digest(byte[] out, byte[] input, int length) {
        md5.reset();
        md5.update(input, 0, length);
        byte[] d = md5.digest();
        if (out == null) {
            return d;
        }
        // out needs at least 16 bytes; only the first 16 are overwritten.
        System.arraycopy(d, 0, out, 0, 16);
        return out;
    }
}
