/*
 * Maps a Windows code page number to a Java charset once, at construction, and encodes slices of a
 * character buffer with it. Both encode and writeHeader follow one size protocol. A null output
 * array returns the number of bytes needed, and a too-small one returns -1. Otherwise the bytes
 * are written from index 0 and counted, so a caller can measure first, allocate, then write.
 */
package com.selnotia.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Turns text into the bytes of a Windows code page. A null output array asks for the number of
 * bytes needed; an output array that is too small gives -1.
 */
public class CharEncoder {
    private final int codePage;
    private final Charset charset;

    public CharEncoder(int codePage) {
        this.codePage = codePage;
        this.charset = charsetOf(codePage);
    }

    public final int getCodePage() {
        return this.codePage;
    }

    /**
     * Unicode and ASCII pages map to standard charsets, and 0 is read as 1252. Other pages from
     * 1250 to 1258 are looked up as windows-N and the rest as CpN, e.g. 1251 gives windows-1251
     * and 437 gives Cp437. A name the runtime rejects falls back to windows-1252, so construction
     * does not fail.
     */
    static Charset charsetOf(int codePage) {
        switch (codePage) {
            case 1200:
                return StandardCharsets.UTF_16LE;
            case 1201:
                return StandardCharsets.UTF_16BE;
            case 65001:
                return StandardCharsets.UTF_8;
            case 367:
            case 20127:
                return StandardCharsets.US_ASCII;
            case 0:
            case 1252:
                return Charset.forName("windows-1252");
            default:
                try {
                    return Charset.forName(codePage >= 1250 && codePage <= 1258 ? "windows-" + codePage : "Cp" + codePage);
                } catch (RuntimeException e) {
                    return Charset.forName("windows-1252");
                }
        }
    }

    /**
     * Encodes count characters of text from start into out; returns the bytes written, the bytes
     * needed when out is null, or -1 when out is too small.
     */
    public int encode(byte[] out, com.selnotia.util.CharBuffer text, int start, int count) {
        // A fresh encoder is made for each call, since an encoder keeps state between encode and
        // flush. Characters that cannot be encoded are replaced rather than reported, so the count
        // includes the replacement bytes.
        CharsetEncoder enc = this.charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer in = CharBuffer.wrap(text.chars, start, count);
        if (out == null) {
            // Sized for the worst case, count times the most bytes per character plus spare room,
            // so the measuring pass cannot overflow.
            ByteBuffer all = ByteBuffer.allocate((int)Math.ceil(count * (double)enc.maxBytesPerChar()) + 4);
            enc.encode(in, all, true);
            enc.flush(all);
            return all.position();
        }
        ByteBuffer dst = ByteBuffer.wrap(out);
        CoderResult r = enc.encode(in, dst, true);
        // On overflow, out may already hold a partial prefix of the bytes. Flush runs only when
        // the encode itself fit.
        if (r.isOverflow() || enc.flush(dst).isOverflow()) {
            return -1;
        }
        return dst.position();
    }

    /**
     * Writes the byte order mark of a Unicode code page ahead of the text: the bytes written, the
     * bytes needed when out is null, or -1 when out is too small. Other code pages have none.
     */
    public int writeHeader(byte[] out, com.selnotia.util.CharBuffer text, int start, int count) {
        byte[] bom;
        // Only the three Unicode pages get a mark, matching the charsets charsetOf gives them.
        // Every other page writes nothing and returns 0.
        if (this.codePage == 1200) {
            bom = new byte[] {(byte)0xFF, (byte)0xFE};
        } else if (this.codePage == 1201) {
            bom = new byte[] {(byte)0xFE, (byte)0xFF};
        } else if (this.codePage == 65001) {
            bom = new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF};
        } else {
            bom = new byte[0];
        }
        if (out == null) {
            return bom.length;
        }
        if (out.length < bom.length) {
            return -1;
        }
        System.arraycopy(bom, 0, out, 0, bom.length);
        return bom.length;
    }
}
