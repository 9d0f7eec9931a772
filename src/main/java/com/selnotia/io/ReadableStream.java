package com.selnotia.io;

import java.io.IOException;

/**
 * A source of bytes that a book is read from; some sources can move to any position.
 */
public interface ReadableStream {

    /**
     * reads up to len bytes into b at off; the number read, or -1 at the end
     */
    int read(byte[] b, int off, int len) throws IOException;

    boolean isSeekable();

    void seek(long position) throws IOException;

    void closeStream() throws IOException;
}
