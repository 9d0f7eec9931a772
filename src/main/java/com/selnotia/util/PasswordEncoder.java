/*
 * Maps each char to one byte and stops at len characters or when out is full, whichever comes
 * first; the returned count tells how much of out was written.
 */
package com.selnotia.util;

/**
 * Turns password characters into the single bytes the legacy password hash is computed from:
 * each character gives its low byte, or its high byte when the low byte is 0.
 */
public class PasswordEncoder {

    public PasswordEncoder()
    {
    }

    /**
     * encodes len characters of text from start into out, one byte each; returns the count
     */
    public int encode(byte[] out, CharBuffer text, int start, int len)
    {
        int n = 0;
        for(int i = start; i < start + len && n < out.length; i++)
        {
            char c = text.charAt(i);
            byte low = (byte)c;
            // 'A' (0x0041) gives 0x41; a character whose low byte is 0, such as U+0100, gives its
            // high byte 0x01.
            out[n++] = low != 0 ? low : (byte)(c >> 8);
        }
        return n;
    }
}
