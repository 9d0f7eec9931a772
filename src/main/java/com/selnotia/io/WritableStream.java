package com.selnotia.io;

import java.io.IOException;

/**
 * A sink of bytes that a book or sheet is written to.
 */
public interface WritableStream extends com.selnotia.storage.StreamSource {

    void write(byte[] b, int off, int len) throws IOException;

    /**
     * pushes out everything written so far
     */
    void finish() throws IOException;

    void closeStream() throws IOException;
}
