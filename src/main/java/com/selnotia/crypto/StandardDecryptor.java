/*
 * Decrypts in three steps that must run in order. init copies the EncryptionInfo and
 * EncryptedPackage streams into a fresh in-memory POIFS and reads the mode. checkPassword verifies
 * a password and records the outcome. decrypt then reads the whole plain package into memory.
 * accepts is the hook that splits encryption modes between this class and AgileDecryptor.
 */
package com.selnotia.crypto;

import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Opens a package encrypted with the standard ECMA-376 encryption (binary EncryptionInfo, AES with
 * a SHA-1 key): reads the EncryptionInfo and EncryptedPackage streams of the compound file, checks
 * a password against the verifier and gives back the decrypted package. The cipher work is done by
 * Apache POI.
 */
public class StandardDecryptor {

    private EncryptionInfo info;
    private Decryptor decryptor;
    private POIFSFileSystem source;
    /**
     * Set only by checkPassword and cleared by init; decrypt refuses to run while it is false.
     */
    private boolean verified;

    public StandardDecryptor()
    {
    }

    /**
     * whether this class reads files encrypted in the given mode
     */
    protected boolean accepts(EncryptionMode mode)
    {
        return mode != EncryptionMode.agile;
    }

    /**
     * reads the encryption streams of root
     */
    public void init(CompoundStorage root) throws IOException
    {
        // Each call to init starts a new file system, so a second call discards the streams read
        // earlier.
        source = new POIFSFileSystem();
        copy(root, "EncryptionInfo");
        copy(root, "EncryptedPackage");
        info = new EncryptionInfo(source);
        // A mode this class does not take ends init with an IOException before any decryptor is
        // made.
        if(!accepts(info.getEncryptionMode()))
            throw new IOException("unsupported encryption: " + info.getEncryptionMode());
        decryptor = info.getDecryptor();
        // A newly read file must pass checkPassword again before decrypt will run.
        verified = false;
    }

    private void copy(CompoundStorage root, String name) throws IOException
    {
        StorageStream in = root.openStream(name, CompoundStorage.READ);
        try
        {
            // The whole stream is buffered, with room for at least 16 bytes, and stored under the
            // same name in the root of source.
            ByteArrayOutputStream data = new ByteArrayOutputStream(Math.max(in.length(), 16));
            byte[] b = new byte[8192];
            for(int n = in.read(b, 0, b.length); n > 0; n = in.read(b, 0, b.length))
                data.write(b, 0, n);
            source.createDocument(new ByteArrayInputStream(data.toByteArray()), name);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * whether password opens the file; only after a true answer can decrypt() give the package
     */
    public boolean checkPassword(String password) throws IOException
    {
        if(decryptor == null)
            throw new IOException("encryption not read");
        try
        {
            // A failed check also resets verified, so a wrong password after a right one blocks
            // decrypt again.
            verified = decryptor.verifyPassword(password);
        }
        catch(GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        return verified;
    }

    /**
     * the decrypted package
     */
    public ByteArrayOutputStream decrypt() throws IOException
    {
        if(!verified)
            throw new IOException("password not verified");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try(InputStream in = decryptor.getDataStream(source))
        {
            in.transferTo(out);
        }
        catch(GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        return out;
    }
}
