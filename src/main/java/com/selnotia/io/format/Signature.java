package com.selnotia.io.format;

/**
 * Recognises a compound file, the container of binary workbooks, by its first bytes.
 */
public final class Signature {

    private static final byte[] compoundFile = {
            (byte)0xD0, (byte)0xCF, (byte)0x11, (byte)0xE0, (byte)0xA1, (byte)0xB1, (byte)0x1A, (byte)0xE1
    };

    private Signature()
    {
    }

    /**
     * whether the first n bytes of b, n at most 8, start a compound file
     */
    public static boolean matches(byte[] b, int n)
    {
        if(n <= 0 || n > compoundFile.length || b.length < n)
            return false;
        for(int i = 0; i < n; i++)
            if(b[i] != compoundFile[i])
                return false;
        return true;
    }
}
