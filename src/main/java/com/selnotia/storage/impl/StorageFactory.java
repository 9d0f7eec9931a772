package com.selnotia.storage.impl;

import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.DataStream;
import com.selnotia.storage.StorageFileSystem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes the root storage of a compound file: a new one written to a stream, or the one of a
 * file opened from disk.
 */
public final class StorageFactory {

    /** A new compound file, written to target from its start when the root is closed. */
    public static CompoundStorage create(final DataStream target, int mode) throws IOException {
        target.seek(0);
        return new CompoundStorage(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                target.write(new byte[] {(byte)b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                target.write(b, off, len);
            }
        });
    }

    /** The root storage of an opened compound file; closing it leaves the file open. */
    public static CompoundStorage open(StorageFileSystem fs, int mode) {
        return CompoundStorage.rootOf(fs);
    }
}
