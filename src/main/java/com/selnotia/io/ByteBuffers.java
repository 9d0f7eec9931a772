package com.selnotia.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian byte buffers over the bytes of records read from a file.
 */
public final class ByteBuffers {

    private ByteBuffers() {
    }

    /** a little-endian buffer over data, from its start to its end */
    public static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
