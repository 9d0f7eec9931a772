/*
 * Computes the legacy 16-bit protection hash of a password's bytes.
 */
package com.selnotia.ss;

/**
 * The 16-bit hash that legacy book and sheet protection stores instead of the password.
 */
public final class PasswordHash {

    private PasswordHash()
    {
    }

    /**
     * the hash of the first len password bytes of b; a check against a stored file password
     * (flag set) uses at most the 15 bytes such a password can have; an empty password gives 0
     */
    public static short compute(byte[] b, int len, boolean flag)
    {
        int n = Math.min(len, b.length);
        if(flag && n > 15)
            n = 15;
        if(n <= 0)
            return 0;
        int hash = 0;
        // Bytes are taken from the last to the first. Each step rotates the 15-bit hash left by
        // one, with bit 14 moving to bit 0, and then XORs the byte in. For "A" (0x41) the loop
        // gives 0x41, the final rotate gives 0x82, XOR with length 1 gives 0x83, and XOR with
        // 0xce4b gives 0xcec8.
        for(int i = n; i-- > 0;)
        {
            hash = ((hash >> 14) & 1) | ((hash << 1) & 0x7fff);
            hash ^= b[i] & 0xff;
        }
        hash = ((hash >> 14) & 1) | ((hash << 1) & 0x7fff);
        hash ^= n;
        hash ^= 0xce4b;
        return (short)hash;
    }
}
