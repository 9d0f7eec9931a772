/*
 * Holds a fixed 16-byte identifier that is compared and hashed by content, so two Uids with the
 * same bytes are equal keys.
 */
package com.selnotia.util;

import java.util.Arrays;

/**
 * A 16-byte identifier, such as the MD4 or MD5 digest that names a picture in a blip store.
 */
public final class Uid {

    public final byte[] bytes = new byte[16];

    public Uid() {
    }

    public Uid(byte[] digest) {
        // Copies at most 16 bytes; a shorter digest leaves the remaining bytes zero.
        System.arraycopy(digest, 0, bytes, 0, Math.min(16, digest.length));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Uid && Arrays.equals(bytes, ((Uid) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
