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
}
