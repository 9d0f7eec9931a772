/*
 * Checks that TextReader skips byte order marks, decodes by code page and can restart. It also
 * checks that PrefixedStream replays the bytes it holds ahead of its stream.
 */
package com.selnotia.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TextReaderTest {

    private static String readAll(byte[] bytes, int codePage) throws IOException {
        TextReader reader = new TextReader();
        reader.open(new StreamInput(new ByteArrayInputStream(bytes)), (short) codePage);
        StringBuilder sb = new StringBuilder();
        // read returns 0 at the end, and the loop takes that as the stop.
        for (char c; (c = reader.read()) != 0;)
            sb.append(c);
        return sb.toString();
    }

    @Test
    void byteOrderMarksAreSkippedAndCodePagesDecoded() throws IOException {
        // The UTF-8 byte order mark is skipped, and C3 A9 decodes as é.
        assertEquals("a\u00e9", readAll(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xC3, (byte) 0xA9}, 0));
        // Code pages 1200 and 1201 read UTF-16 little-endian and big-endian text after their
        // marks.
        assertEquals("ab", readAll(new byte[] {(byte) 0xFF, (byte) 0xFE, 'a', 0, 'b', 0}, 1200));
        assertEquals("ab", readAll(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, 'a', 0, 'b'}, 1201));
    }

    @Test
    void bytesThatAreNotUtf8AreReadAsWindows1252() throws IOException {
        // A lone E9 is not valid UTF-8, so the bytes fall back to Windows-1252, where E9 is é.
        assertEquals("caf\u00e9", readAll(new byte[] {'c', 'a', 'f', (byte) 0xE9}, 0));
    }

    @Test
    void resetReadsTheTextAgain() throws IOException {
        TextReader reader = new TextReader();
        reader.open(new StreamInput(new ByteArrayInputStream("x,y".getBytes(StandardCharsets.UTF_8))), (short) 0);
        assertEquals('x', reader.read());
        // After reset the text is read again from the start, and the end then yields 0.
        reader.reset();
        assertEquals('x', reader.read());
        assertEquals(',', reader.read());
        assertEquals('y', reader.read());
        assertEquals(0, reader.read());
    }

    @Test
    void prefixedStreamReplaysTakenBytesAndSeeksOnlyWithinThem() throws IOException {
        byte[] head = {1, 2, 3};
        PrefixedStream s = new PrefixedStream(head, 3, new StreamInput(new ByteArrayInputStream(new byte[] {4, 5})));
        byte[] b = new byte[2];
        assertEquals(2, s.read(b, 0, 2));
        // Seeking back is allowed while the position is still within the 3 prefix bytes.
        s.seek(0);
        byte[] all = new byte[5];
        assertEquals(5, s.read(all, 0, 5));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, all);
        // All 5 bytes have been read, which is past the prefix, so seeking back now throws.
        assertThrows(IOException.class, () -> s.seek(0));
    }
}
