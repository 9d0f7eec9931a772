/*
 * Adds position and seek to StreamSource, so a writer can go back and patch bytes it already
 * wrote.
 */
package com.selnotia.storage;

import java.io.IOException;

/**
 * A stream that can hold a whole compound file: it can be written at any position.
 */
public interface DataStream extends StreamSource {
    long getPosition() throws IOException;

    void seek(long position) throws IOException;
}
