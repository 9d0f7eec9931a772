/*
 * Writers push bytes through write(b, off, len) and close the stream once done; isSeekable tells a
 * writer whether it may return to earlier bytes.
 */
package com.selnotia.storage;

import java.io.IOException;

/**
 * A stream that a compound file, or one stream of it, is written to.
 */
public interface StreamSource {
    void write(byte[] b, int off, int len) throws IOException;

    /** whether the stream can move back to bytes written before */
    boolean isSeekable();

    void close() throws IOException;
}
