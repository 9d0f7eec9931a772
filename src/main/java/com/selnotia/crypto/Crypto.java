/*
 * Reads one little-endian int from a ReadableStream, using the caller's scratch buffer.
 */
package com.selnotia.crypto;

import com.selnotia.io.ReadableStream;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the little-endian values that head the streams of an encrypted file.
 */
public final class Crypto {

    private Crypto()
    {
    }

    /**
     * the next four bytes of in as an int, low byte first; buf, of at least four bytes, holds them
     */
    public static int readInt(ReadableStream in, byte[] buf) throws IOException
    {
        int n = 0;
        // read may return fewer bytes than asked, so the loop keeps filling buf until four bytes
        // have arrived; a negative count means the stream ended early. Bytes 01 02 00 00 give 513.
        while(n < 4)
        {
            int k = in.read(buf, n, 4 - n);
            if(k < 0)
                throw new EOFException("stream ends inside an int");
            n += k;
        }
        return (buf[0] & 0xff) | (buf[1] & 0xff) << 8 | (buf[2] & 0xff) << 16 | (buf[3] & 0xff) << 24;
    }
}
