package com.selnotia.storage;

import java.io.File;
import java.io.IOException;

/**
 * Opens compound files from disk.
 */
public final class StorageFileSystems {

    /** Opens file for reading; the options are those the book was opened with. */
    public static StorageFileSystem open(File file, int options) throws IOException {
        if (!file.isFile()) {
            throw new java.io.FileNotFoundException(file.getPath());
        }
        return new StorageFileSystem(file);
    }
}
