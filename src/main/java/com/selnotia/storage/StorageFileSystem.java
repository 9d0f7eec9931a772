/*
 * Keeps a POIFS file system opened read-only from a file. Roots made by CompoundStorage.rootOf
 * share it and leave it open, so close here is what ends it.
 */
package com.selnotia.storage;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.File;
import java.io.IOException;

/**
 * A compound file opened from disk for reading, whose storages are reached through
 * StorageFactory.open.
 */
public class StorageFileSystem {
    final POIFSFileSystem fs;

    /**
     * Built by StorageFileSystems.open once the file's first bytes have been checked.
     */
    StorageFileSystem(File file) throws IOException {
        this.fs = new POIFSFileSystem(file, true);
    }

    public void close() throws IOException {
        fs.close();
    }
}
