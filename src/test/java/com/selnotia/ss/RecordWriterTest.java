/*
 * Writes records through RecordWriter into a byte array and reads them back field by field with
 * u16. A record has a 2-byte type, a 2-byte length and then its data. The tests check how a long
 * body is split into continuation records, how a wide string is carried across a split, and that
 * encryption starts only once cipher and encrypting are set. Each writer must be disposed before
 * the output is read.
 */
package com.selnotia.ss;

import com.selnotia.io.StreamOutput;
import com.selnotia.util.CharBuffer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class RecordWriterTest {

    private static int u16(byte[] b, int at) {
        // Little-endian: the low byte comes first.
        return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8;
    }

    private static RecordWriter writer(ByteArrayOutputStream out) throws Exception {
        return new RecordWriter(null, new StreamOutput(out), true, "pw", (short)8);
    }

    @Test
    void longRecordIsSplitIntoContinueRecords() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RecordWriter w = writer(out);
        byte[] body = new byte[10000];
        Arrays.fill(body, (byte)0x5A);
        w.beginRecord(0xFC);
        w.writeBytes(body);
        w.endRecord();
        w.dispose();

        byte[] b = out.toByteArray();
        // 10000 data bytes are split into 8224 and 1776, and each record carries its own 4-byte
        // header.
        assertEquals(4 + 8224 + 4 + 1776, b.length);
        assertEquals(0xFC, u16(b, 0));
        assertEquals(8224, u16(b, 2));
        // 0x3C is the type of the record carrying the rest of the body.
        assertEquals(0x3C, u16(b, 4 + 8224));
        assertEquals(1776, u16(b, 4 + 8224 + 2));
        assertEquals(0x5A, b[b.length - 1]);
    }

    @Test
    void wideStringContinuedInAnotherRecordRepeatsItsFlagByte() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RecordWriter w = writer(out);
        char[] omegas = new char[20];
        Arrays.fill(omegas, '\u03A9');
        w.beginRecord(0xFC);
        // leaves 24 bytes: the count, the flag byte and 10 characters fit, with one byte to spare
        w.writePadding(8200);
        w.writeString(new CharBuffer(new String(omegas)));
        w.endRecord();
        w.dispose();

        byte[] b = out.toByteArray();
        // 8200 + 2 + 1 + 2 * 10 bytes; no character is split between records
        assertEquals(8223, u16(b, 2));
        // The character count, 20, sits right after the 8200 padding bytes.
        assertEquals(20, u16(b, 4 + 8200));
        // A flag of 1 marks the characters that follow as two bytes each.
        assertEquals(1, b[4 + 8202]);
        int cont = 4 + 8223;
        assertEquals(0x3C, u16(b, cont));
        // 21 bytes: the repeated flag byte plus the 10 remaining characters.
        assertEquals(1 + 2 * 10, u16(b, cont + 2));
        assertEquals(1, b[cont + 4]);
        // The first character after the flag is whole, U+03A9 read as little-endian.
        assertEquals(0x03A9, u16(b, cont + 5));
    }

    @Test
    void encryptedStreamKeepsBofPlainAndEncryptsRecordData() throws Exception {
        com.selnotia.util.Workbook context = new com.selnotia.util.Workbook();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RecordWriter w = writer(out);
        w.beginRecord(2057);
        w.writeShort((short)0x600);
        w.writeShort((short)5);
        w.endRecord();
        // The first record ends at 8 (4 header bytes and 4 data bytes), so the next record's data
        // starts at 12, which is where the encrypted bytes are read from below.
        int filepassData = w.getPosition() + 4;
        Encryption cipher = new Encryption(context, 8, (short)2, filepassData, "pw");
        byte[] header = new byte[54];
        cipher.writeHeader(header, 0);
        // The cipher is set only after the first record has been written, so those 8 bytes stay
        // plain.
        w.cipher = cipher;
        w.encrypting = true;
        w.beginRecord(0x42);
        w.writeShort((short)1200);
        w.endRecord();
        w.dispose();

        byte[] b = out.toByteArray();
        // 2057 written little-endian is 9, 8, followed by the length 4 and the two shorts.
        assertArrayEquals(new byte[] {9, 8, 4, 0, 0, 6, 5, 0}, Arrays.copyOf(b, 8));
        // Record headers stay readable, and only the 2 data bytes at 12 to 13 are encrypted.
        assertEquals(0x42, u16(b, 8));
        byte[] data = Arrays.copyOfRange(b, 12, 14);
        assertNotEquals(1200, u16(data, 0));
        Encryption reader = new Encryption(context, filepassData, header, 0, 54, "pw");
        // skipRecordHeader is called before decryptData, in the same order the stream holds the
        // 0x42 record's header and data.
        reader.skipRecordHeader(8, 2);
        reader.decryptData(data, 0, 2);
        assertEquals(1200, u16(data, 0));
    }
}
