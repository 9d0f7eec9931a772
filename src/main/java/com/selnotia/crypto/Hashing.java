/*
 * Computes one-shot digests and the salted, iterated password hash built on them, joining inputs
 * with Bytes.concat and encoding round indices with IntBytes.
 */
package com.selnotia.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests by algorithm name, such as "SHA-512".
 */
public final class Hashing {

    private Hashing()
    {
    }

    /**
     * the digest of data; an algorithm the platform does not know is an IllegalArgumentException
     */
    public static byte[] digest(String algorithm, byte[] data)
    {
        try
        {
            return MessageDigest.getInstance(algorithm).digest(data);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new IllegalArgumentException(algorithm, e);
        }
    }

    /**
     * the salted and iterated hash of a protection password (null reads as empty): H = digest(salt +
     * UTF-16LE password), then spinCount times H = digest(H + the round index as four bytes)
     */
    public static byte[] password(String algorithm, byte[] salt, int spinCount, String password)
    {
        // A new MessageDigest is fetched in every round, and an unknown algorithm fails here as an
        // IllegalArgumentException before any looping starts.
        byte[] hash = digest(algorithm, Bytes.concat(salt, (password == null ? "" : password).getBytes(java.nio.charset.StandardCharsets.UTF_16LE)));
        // With spinCount 0 the result is just the salted hash. Round i appends i low byte first,
        // so round 1 appends {1,0,0,0}.
        for(int i = 0; i < spinCount; i++)
        {
            hash = digest(algorithm, Bytes.concat(hash, IntBytes.toBytes(i)));
        }
        return hash;
    }
}
