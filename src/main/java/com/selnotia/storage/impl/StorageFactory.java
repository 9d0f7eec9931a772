/*
 * Makes CompoundStorage roots: a new file written through a DataStream, a ReadableStream loaded
 * whole into memory, or an opened StorageFileSystem. isEncrypted shares that in-memory load, tests
 * the bytes with Signature, and only then lets POI's POIFSFileSystem look for the
 * encrypted-package entries. Seekable sources are rewound before reading, and isEncrypted rewinds
 * them again afterwards, so a stream can be tested and then opened.
 */
package com.selnotia.storage.impl;

import com.selnotia.io.ReadableStream;
import com.selnotia.io.format.Signature;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.DataStream;
import com.selnotia.storage.StorageFileSystem;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes the root storage of a compound file: a new one written to a stream, or the one of a
 * file opened from disk.
 */
public final class StorageFactory {

    /** A new compound file, written to target from its start when the root is closed. */
    public static CompoundStorage create(final DataStream target, int mode) throws IOException {
        // Rewinding first makes the new file start at offset 0 of target, even when target was
        // already written to or read.
        target.seek(0);
        return new CompoundStorage(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // The cast keeps the low 8 bits of b, which is all OutputStream.write(int) passes
                // on; the byte goes out as a one-byte array through the same call as the bulk
                // write.
                target.write(new byte[] {(byte)b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                target.write(b, off, len);
            }
        });
    }

    /** The root storage of the compound file read from source, which is read from its start to its end. */
    public static CompoundStorage open(ReadableStream source, int mode) throws IOException {
        return new CompoundStorage(new ByteArrayInputStream(readAll(source)));
    }

    /**
     * Whether source is a compound file holding an encrypted package (the EncryptionInfo and
     * EncryptedPackage streams). A seekable source is read from its start and left there.
     */
    public static boolean isEncrypted(ReadableStream source) throws IOException {
        byte[] data = readAll(source);
        if (source.isSeekable()) {
            source.seek(0);
        }
        // The signature test runs before POI parses anything, so data that is not a compound file
        // gives false rather than an exception.
        if (!Signature.matches(data, 8)) {
            return false;
        }
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(data))) {
            DirectoryNode root = fs.getRoot();
            return root.hasEntry("EncryptionInfo") && root.hasEntry("EncryptedPackage");
        } catch (RuntimeException broken) {
            // A RuntimeException from POI over malformed data reaches the caller as an
            // IOException, the one failure this method declares.
            throw new IOException("broken compound file", broken);
        }
    }

    private static byte[] readAll(ReadableStream source) throws IOException {
        if (source.isSeekable()) {
            source.seek(0);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // The loop stops at the first read that gives 0 or less; a source that cannot seek is read
        // from wherever it stands.
        for (int n = source.read(b, 0, b.length); n > 0; n = source.read(b, 0, b.length)) {
            data.write(b, 0, n);
        }
        return data.toByteArray();
    }

    /**
     * The root storage of an opened compound file; closing it leaves the file open. Refused for a
     * file that StorageFileSystems did not open, not being a compound file.
     */
    public static CompoundStorage open(StorageFileSystem fs, int mode) throws IOException {
        if (fs == null) {
            throw new IOException("not a compound file");
        }
        return CompoundStorage.rootOf(fs);
    }
}
