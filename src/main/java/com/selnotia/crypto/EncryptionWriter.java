/*
 * Encrypts a package stream into an in-memory POIFS file system through POI's agile encryptor,
 * then mirrors that file system entry by entry into the given CompoundStorage. Nothing is written
 * to root until the whole package has been encrypted.
 */
package com.selnotia.crypto;

import com.selnotia.io.ReadableStream;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

/**
 * Encrypts a package with the agile ECMA-376 encryption (AES-256, SHA-512 key derivation) and
 * stores the EncryptionInfo, EncryptedPackage and data space streams in a compound storage. The
 * cipher work is done by Apache POI.
 */
public class EncryptionWriter {

    public EncryptionWriter()
    {
    }

    /**
     * reads the package from source to its end and writes it, encrypted with password, into root
     */
    public void write(ReadableStream source, String password, CompoundStorage root) throws IOException
    {
        EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
        org.apache.poi.poifs.crypt.Encryptor encryptor = info.getEncryptor();
        // The key is set from the password before the data stream is opened, because getDataStream
        // encrypts with that key.
        encryptor.confirmPassword(password);
        try(POIFSFileSystem fs = new POIFSFileSystem())
        {
            // This inner try closes the encrypted stream before copy runs, so whatever the
            // encryptor writes into fs on close is present when fs is mirrored.
            try(OutputStream out = encryptor.getDataStream(fs))
            {
                byte[] b = new byte[8192];
                // Copying stops at the first read that returns zero or less.
                for(int n = source.read(b, 0, b.length); n > 0; n = source.read(b, 0, b.length))
                    out.write(b, 0, n);
            }
            copy(fs.getRoot(), root);
        }
        catch(GeneralSecurityException e)
        {
            // Cipher failures reach callers as an IOException, with the original exception as its
            // cause.
            throw new IOException(e);
        }
    }

    /**
     * Recurses through directories, creating each sub-storage, filling it and closing it before
     * moving to the next entry. Each document is read whole into memory and written as one stream
     * under the same name.
     */
    private static void copy(DirectoryEntry dir, CompoundStorage target) throws IOException
    {
        for(Entry e : dir)
        {
            if(e instanceof DirectoryEntry)
            {
                CompoundStorage sub = target.createStorage(e.getName(), CompoundStorage.READ_WRITE);
                copy((DirectoryEntry)e, sub);
                sub.close();
            }
            else if(e instanceof DocumentEntry)
            {
                byte[] data;
                try(DocumentInputStream in = new DocumentInputStream((DocumentEntry)e))
                {
                    data = in.readAllBytes();
                }
                StorageStream out = target.createStream(e.getName(), CompoundStorage.READ_WRITE);
                out.write(data, 0, data.length);
                out.close();
            }
        }
    }
}
