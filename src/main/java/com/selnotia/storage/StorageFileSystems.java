/*
 * Checks that a path is an existing regular file and that its first bytes pass Signature.matches
 * before opening it as a StorageFileSystem.
 */
package com.selnotia.storage;

import com.selnotia.io.format.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens compound files from disk.
 */
public final class StorageFileSystems {

    /**
     * Opens file for reading; the options are those the book was opened with. Null when the file
     * is not a compound file, as an xlsx is not.
     */
    public static StorageFileSystem open(File file, int options) throws IOException {
        if (!file.isFile()) {
            // A missing path or a directory fails at once instead of returning null.
            throw new java.io.FileNotFoundException(file.getPath());
        }
        byte[] head;
        try (InputStream in = new FileInputStream(file)) {
            // readNBytes stops early at the end of a short file, so head can hold fewer than eight
            // bytes.
            head = in.readNBytes(8);
        }
        if (!Signature.matches(head, 8)) {
            return null;
        }
        return new StorageFileSystem(file);
    }
}
