package com.selnotia.io;

import java.nio.ByteBuffer;

/**
 * Helpers for the byte buffers that records are built in.
 */
public final class BufferUtil {

    private BufferUtil()
    {
    }

    /**
     * moves the position of buffer count bytes on, leaving the bytes it passes as they are;
     * throws java.nio.BufferOverflowException when fewer remain
     */
    public static void skip(ByteBuffer buffer, int count)
    {
        if (count > buffer.remaining())
            throw new java.nio.BufferOverflowException();
        buffer.position(buffer.position() + count);
    }
}
