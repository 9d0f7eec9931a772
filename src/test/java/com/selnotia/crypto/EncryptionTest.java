/*
 * Round-trip tests of encrypting a package into a compound file. encrypt writes the package
 * through EncryptionWriter into new storage. decrypt first checks that the file is marked
 * encrypted, then reads the version at the start of EncryptionInfo to pick the agile or standard
 * decryptor, initialises it from the storage, and checks the password before it decrypts. A
 * workbook saved as a zip package survives the trip, a file from Apache POI's standard encryption
 * is read by the base decryptor, and plain compound or zip data is not taken as encrypted.
 */
package com.selnotia.crypto;

import com.selnotia.io.StreamInput;
import com.selnotia.io.StreamOutput;
import com.selnotia.storage.BufferedDataStream;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;
import com.selnotia.storage.impl.StorageFactory;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A package encrypted into a compound file the way the book's password saves do it, and opened
 * again the way its password loads do it.
 */
class EncryptionTest {

    /**
     * The storage writes through the target stream, so it is closed first and the target after,
     * before the bytes are taken.
     */
    static byte[] encrypt(byte[] plain, String password) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        BufferedDataStream target = new BufferedDataStream(new StreamOutput(file));
        CompoundStorage storage = StorageFactory.create(target, 18);
        new EncryptionWriter().write(new StreamInput(new ByteArrayInputStream(plain)), password, storage);
        storage.close();
        target.close();
        return file.toByteArray();
    }

    /** The decrypted package, or null when the password is refused. */
    static byte[] decrypt(byte[] file, String password) throws Exception {
        assertTrue(StorageFactory.isEncrypted(new StreamInput(new ByteArrayInputStream(file))));
        CompoundStorage root = StorageFactory.open(new StreamInput(new ByteArrayInputStream(file)), 16);
        StorageStream info = root.openStream("EncryptionInfo", 16);
        // The version is read as a single int from the start of EncryptionInfo, and the stream is
        // closed before init reads the storage.
        int version = Crypto.readInt(info, new byte[4]);
        info.close();
        // 262148 selects AgileDecryptor; any other version falls to StandardDecryptor.
        StandardDecryptor encryption = version == 262148 ? new AgileDecryptor() : new StandardDecryptor();
        encryption.init(root);
        try {
            // A refused password gives null rather than an exception, and root is closed whether
            // decrypting succeeds or throws.
            return encryption.checkPassword(password) ? encryption.decrypt().toByteArray() : null;
        } finally {
            root.close();
        }
    }

    @Test
    void anXlsxSavedWithAPasswordOpensWithItAndRefusesAnother() throws Exception {
        com.selnotia.ss.Workbook book = new com.selnotia.ss.Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        book.getSheetAt(0).setText(0, 0, "secret text");
        book.getSheetAt(0).setNumber(1, 0, 42);
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        com.selnotia.xml.ZipPackage zip = new com.selnotia.xml.ZipPackage(xlsx);
        new com.selnotia.spreadsheet.XmlWriter(zip, book).write();
        zip.flush();

        // the package is encrypted into a compound file and opened as a loaded stream is
        byte[] file = encrypt(xlsx.toByteArray(), "pässword");
        // The encryption must also be seen when the file is opened through DataSource as a loaded
        // stream.
        com.selnotia.io.DataSource source = com.selnotia.io.DataSource.of(new ByteArrayInputStream(file));
        assertTrue(StorageFactory.isEncrypted(source.getDataStream()));
        assertNull(decrypt(file, "password"));
        byte[] plain = decrypt(file, "pässword");

        com.selnotia.ss.Workbook back = new com.selnotia.ss.Workbook(new com.selnotia.util.Workbook());
        back.reset(true);
        com.selnotia.xml.ZipPackage read = new com.selnotia.xml.ZipPackage(new ByteArrayInputStream(plain));
        // The decrypted bytes are read as a zip package into a fresh workbook, and the text and
        // number written to the first sheet must come back.
        com.selnotia.spreadsheet.StyleReader.create(read, back, 2).read();
        read.close();
        assertEquals("secret text", back.getSheetAt(0).getText(0, 0));
        assertEquals(42.0, back.getSheetAt(0).getNumber(1, 0));
    }

    @Test
    void standardEncryptionIsReadByTheBaseEncryptorOnly() throws Exception {
        byte[] plain = new byte[3000];
        java.util.Arrays.fill(plain, (byte) 9);
        // Apache POI writes 3000 bytes of value 9 in standard mode with password pw, so its
        // version is not the agile one and decrypt takes the StandardDecryptor path.
        org.apache.poi.poifs.crypt.EncryptionInfo info =
            new org.apache.poi.poifs.crypt.EncryptionInfo(org.apache.poi.poifs.crypt.EncryptionMode.standard);
        org.apache.poi.poifs.crypt.Encryptor enc = info.getEncryptor();
        enc.confirmPassword("pw");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (org.apache.poi.poifs.filesystem.POIFSFileSystem fs = new org.apache.poi.poifs.filesystem.POIFSFileSystem()) {
            try (java.io.OutputStream out = enc.getDataStream(fs)) {
                out.write(plain);
            }
            fs.writeFilesystem(file);
        }

        assertArrayEquals(plain, decrypt(file.toByteArray(), "pw"));
        CompoundStorage root = StorageFactory.open(new StreamInput(new ByteArrayInputStream(file.toByteArray())), 16);
        // AgileDecryptor's init refuses the standard file with an IOException.
        assertThrows(java.io.IOException.class, () -> new AgileDecryptor().init(root));
        root.close();
    }

    @Test
    void aPlainCompoundFileIsNotEncrypted() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // A compound file with only a Workbook stream of 600 zero bytes, with no encryption
        // streams in it.
        CompoundStorage root = new CompoundStorage(file);
        StorageStream s = root.createStream("Workbook", CompoundStorage.READ_WRITE);
        s.write(new byte[600], 0, 600);
        root.close();

        assertFalse(StorageFactory.isEncrypted(new StreamInput(new ByteArrayInputStream(file.toByteArray()))));
        // The first four bytes of a zip file are also not taken as encrypted.
        assertFalse(StorageFactory.isEncrypted(new StreamInput(new ByteArrayInputStream(new byte[] {'P', 'K', 3, 4}))));
    }
}
