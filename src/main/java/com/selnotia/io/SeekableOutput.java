package com.selnotia.io;

import java.io.IOException;

/**
 * An output that writers share by reference count and that, when it allows random access, can
 * move back to patch bytes it has written.
 */
public interface SeekableOutput {
    void write(byte[] b, int off, int len) throws IOException;

    void flush() throws IOException;

    long getPosition() throws IOException;

    void seek(long position) throws IOException;

    boolean isRandomAccess();

    /** takes a reference; the output stays open until every reference is released */
    void acquire();

    /** gives back a reference; the last one finishes the output */
    void release() throws IOException;
}
