/*
 * Round-trips the RC4 Encryption class. A writer built from a password fills a 54-byte header, and
 * a reader built from that header checks a password against it and then decrypts what the writer
 * encrypted. The header must be written before any reader can be built, and the record offset
 * given to both ends must match. Each test builds its own Workbook context, so no state is shared.
 */
package com.selnotia.ss;

import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Workbook;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class EncryptionTest {

    /** FILEPASS data as written: the 54-byte RC4 header at record data offset 20. */
    private static byte[] header(Encryption writer) {
        // Its size matches the 54 that each reader is given as the header length.
        byte[] hdr = new byte[54];
        writer.writeHeader(hdr, 0);
        return hdr;
    }

    @Test
    void readerWithThePasswordDecryptsWhatTheWriterEncrypted() throws Exception {
        Workbook book = new Workbook();
        // The 20 here has to equal the offset handed to the reader constructor, and encryptionType
        // later reads back the (short)2.
        Encryption writer = new Encryption(book, 8, (short)2, 20, "s3cret");
        byte[] hdr = header(writer);
        // a record body long enough to cross a 1024-byte key block
        byte[] plain = new byte[3000];
        // Multiplying by 31 and keeping the low byte gives varied bytes: i = 9 gives 279, which is
        // stored as 23. A block decrypted at the wrong key position would then show as a mismatch.
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte)(i * 31);
        }
        byte[] data = plain.clone();
        writer.encryptData(data, 0, data.length);
        // Without this check, an encryptData that left the data unchanged would still pass the
        // round trip.
        assertFalse(Arrays.equals(plain, data));

        // The constructor checks the password against the header, so this line fails first if the
        // two ends disagree.
        Encryption reader = new Encryption(book, 20, hdr, 0, 54, "s3cret");
        assertEquals("s3cret", reader.password);
        reader.decryptData(data, 0, data.length);
        assertArrayEquals(plain, data);
    }

    @Test
    void wrongPasswordIsRefusedAfterTheDefaultPasswordFails() {
        Workbook book = new Workbook();
        byte[] hdr = header(new Encryption(book, 8, (short)2, 20, "right"));
        // Neither "wrong" nor the default password fits a header written for "right", so the
        // reader's constructor throws rather than returning.
        InvalidArgumentException e = assertThrows(InvalidArgumentException.class,
                () -> new Encryption(book, 20, hdr, 0, 54, "wrong"));
        assertNotNull(e);
    }

    @Test
    void bookSavedWithTheDefaultPasswordOpensWithoutOne() throws Exception {
        Workbook book = new Workbook();
        byte[] hdr = header(new Encryption(book, 8, (short)2, 20, "VelvetSweatshop"));
        // With a null password the reader falls back on the default and records it in its password
        // field, as the next assertion shows.
        Encryption reader = new Encryption(book, 20, hdr, 0, 54, null);
        assertEquals("VelvetSweatshop", reader.password);
        assertEquals(2, reader.encryptionType);
        // RC4 encryption, version 1.1
        assertArrayEquals(new byte[] {1, 0, 1, 0, 1, 0}, Arrays.copyOf(hdr, 6));
    }
}
