/*
 * Reads an XLSB binary part record by record. open attaches a stream, and each nextRecord call
 * loads one whole record's bytes into buffer. The typed read methods then consume that record from
 * position and never read past its length. A caller loops on nextRecord and getRecordType until
 * the type is -1, reads each record's fields in order, and drops the rest with skipRecord.
 * readRichString looks up run fonts through the StyleReader given at construction, so the fonts it
 * refers to must already have been read.
 */
package com.selnotia.spreadsheet;

import java.io.IOException;
import java.io.InputStream;

import com.selnotia.format.RichText;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

/**
 * Reads the records of an XLSB part: each record is a type and a size, both stored as 7-bit
 * variable-length integers, followed by its data. The data of the current record is held in
 * buffer; position is the read offset in it. Numbers are little-endian and strings UTF-16LE.
 */
public class XlsxTableReader {
    /** The data of the current record. */
    public byte[] buffer = new byte[256];
    /** The read offset in buffer. */
    public int position;
    /** Set by the caller between the begin and end records of a future-record block. */
    public boolean inFutureRecord;
    /**
     * The size of the current record; buffer can be longer, and the bytes past length are left
     * over from earlier, larger records.
     */
    private int length;
    /**
     * -1 before the first record, after open, and once the part is exhausted.
     */
    private int recordType = -1;
    private InputStream in;
    /** The book whose parts are read and the reader that reads them. */
    final Workbook book;
    final StyleReader styles;

    public XlsxTableReader(Workbook book, StyleReader styles) {
        this.book = book;
        this.styles = styles;
    }

    /**
     * Resets the record state so the first nextRecord starts on the new stream; the previous
     * stream is not closed here.
     */
    public void open(InputStream in) {
        this.in = in;
        this.recordType = -1;
        this.position = 0;
        this.length = 0;
    }

    public void close() throws IOException {
        if(in != null) {
            in.close();
            in = null;
        }
    }

    /** Reads a 7-bit variable-length integer of at most maxBytes bytes; -1 at the end of the part. */
    private int readVarInt(int maxBytes) throws IOException {
        // Each byte gives 7 bits, least significant group first, and a clear high bit ends the
        // number: 0x81 0x01 gives 1 | 1 << 7 = 129. After maxBytes bytes the loop stops even if
        // the last byte had its high bit set.
        int value = 0;
        for(int i = 0; i < maxBytes; i++) {
            int b = in.read();
            if(b < 0) {
                if(i == 0) {
                    return -1;
                }
                throw new IOException("truncated record header");
            }
            value |= (b & 0x7F) << (7 * i);
            if((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }

    /** Moves to the next record; at the end of the part the record type becomes -1. */
    public void nextRecord() throws IOException {
        // position and length are cleared first, so a failed read leaves no readable bytes;
        // recordType keeps its old value until the whole record has arrived.
        position = 0;
        length = 0;
        // The type takes at most 2 bytes and the size at most 4.
        int type = in == null ? -1 : readVarInt(2);
        if(type < 0) {
            recordType = -1;
            return;
        }
        int size = readVarInt(4);
        if(size < 0) {
            throw new IOException("truncated record header");
        }
        if(buffer.length < size) {
            // The buffer only grows, at least doubling each time, so a run of records of rising
            // size rarely reallocates.
            buffer = new byte[Math.max(size, buffer.length * 2)];
        }
        int read = 0;
        // InputStream.read may return fewer bytes than asked for, so the loop repeats until the
        // record is complete.
        while(read < size) {
            int n = in.read(buffer, read, size - read);
            if(n < 0) {
                throw new IOException("truncated record " + type);
            }
            read += n;
        }
        length = size;
        recordType = type;
    }

    public int getRecordType() {
        return recordType;
    }

    /** Skips what is left of the current record, of the given type. */
    public void skipRecord(int type) {
        position = length;
    }

    /** The number of bytes of the current record not read yet. */
    public int remaining() {
        return length - position;
    }

    /**
     * The check is against the record's length, not the buffer's, so a malformed field throws
     * instead of reading bytes left over from another record.
     */
    private void require(int n) throws InvalidArgumentException {
        if(position + n > length) {
            throw new InvalidArgumentException("record " + recordType + " ends at " + length + ", read of " + n
                    + " at " + position);
        }
    }

    public void skip(int n) throws InvalidArgumentException {
        require(n);
        position += n;
    }

    public byte readByte() throws InvalidArgumentException {
        require(1);
        return buffer[position++];
    }

    public short readShort() throws InvalidArgumentException {
        require(2);
        // Little-endian: bytes 0x34 0x12 give 0x1234. The cast keeps the sign, so callers that
        // want 0 to 65535 mask with 0xFFFF, as readRichString does.
        short v = (short) ((buffer[position] & 0xFF) | (buffer[position + 1] & 0xFF) << 8);
        position += 2;
        return v;
    }

    public int readInt() throws InvalidArgumentException {
        require(4);
        int v = (buffer[position] & 0xFF) | (buffer[position + 1] & 0xFF) << 8 | (buffer[position + 2] & 0xFF) << 16
                | (buffer[position + 3] & 0xFF) << 24;
        position += 4;
        return v;
    }

    public double readDouble() throws InvalidArgumentException {
        // The low 32 bits come first; masking with 0xFFFFFFFFL stops the sign of the low int from
        // filling the upper half.
        long lo = readInt() & 0xFFFFFFFFL;
        long hi = readInt() & 0xFFFFFFFFL;
        return Double.longBitsToDouble(hi << 32 | lo);
    }

    public byte[] readBytes(int n) throws InvalidArgumentException {
        require(n);
        byte[] b = new byte[n];
        System.arraycopy(buffer, position, b, 0, n);
        position += n;
        return b;
    }

    /**
     * An RkNumber: bit 0 set means the value is divided by 100, bit 1 set means the upper 30 bits
     * are a signed integer, otherwise they are the upper 30 bits of a double.
     */
    public double readRkNumber() throws InvalidArgumentException {
        // Integer example: 402 = 100 << 2 | 2 gives 100, and 403 gives 1.0; the arithmetic shift
        // keeps negative values. In the double case the two flag bits are cleared and the
        // remaining bits become the top of the 64-bit pattern, with the lower 32 bits zero.
        int rk = readInt();
        double value = (rk & 2) != 0 ? (double) (rk >> 2)
                : Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
        return (rk & 1) != 0 ? value / 100 : value;
    }

    /**
     * count UTF-16 characters; the rich text argument, when given, receives nothing more than the plain text.
     * A count of -1 stands for no string and gives null.
     */
    public CharBuffer readText(RichText text, int flags, int count) throws InvalidArgumentException {
        if(count == -1) {
            return null;
        }
        // Counts below zero other than -1 are rejected before the size check multiplies them.
        if(count < 0) {
            throw new InvalidArgumentException("negative string length " + count);
        }
        require(count * 2);
        CharBuffer s = new CharBuffer(count);
        for(int i = 0; i < count; i++) {
            // Each character is two bytes, low byte first.
            s.append((char) ((buffer[position] & 0xFF) | (buffer[position + 1] & 0xFF) << 8));
            position += 2;
        }
        return s;
    }

    /** An XLWideString: a character count and the characters; a count of -1 stands for no string. */
    public CharBuffer readString() throws InvalidArgumentException {
        int count = readInt();
        return count == -1 ? null : readText(null, 0, count);
    }

    /**
     * A RichStr: a flags byte, the string, then the formatting runs (flag 1), each a character
     * index and a font index, and the phonetic text (flag 2), which is skipped. With runs the result
     * is a RichText whose run fonts come from the fonts read so far.
     */
    public CharBuffer readRichString() throws InvalidArgumentException {
        // The flags byte is sign-extended to an int, which does not change bits 0 and 1 tested
        // below.
        int flags = readByte();
        CharBuffer s = readString();
        if((flags & 1) != 0) {
            int runs = readInt();
            RichText rich = new RichText();
            // When the runs flag is set, a missing string still yields an empty RichText.
            if(s != null) {
                rich.append(s.toString());
            }
            for(int i = 0; i < runs; i++) {
                int start = readShort() & 0xFFFF;
                int font = readShort() & 0xFFFF;
                // Fonts are resolved only when the style reader is a WorkbookReader; otherwise
                // each run is added with a null font.
                rich.addRun(start, styles instanceof WorkbookReader ? ((WorkbookReader) styles).getFont(font) : null);
            }
            s = rich;
        }
        if((flags & 2) != 0) {
            readString();
            // After the phonetic string comes a count of 4-byte entries, skipped as one block.
            skip(readInt() * 4);
        }
        return s;
    }

    /**
     * Skips the FRTHeader that starts a future record: its flags say whether cell references,
     * ranges, formulas and a relationship id follow.
     */
    public void skipCurrent() throws InvalidArgumentException {
        // Flags 1 and 2 each give a count of 16-byte entries. Flag 4 gives a count of formulas,
        // each made of two length-prefixed blocks skipped in turn. Flag 8 gives a string that is
        // read and dropped.
        int flags = readInt();
        if((flags & 1) != 0) {
            skip(readInt() * 16);
        }
        if((flags & 2) != 0) {
            skip(readInt() * 16);
        }
        if((flags & 4) != 0) {
            int formulas = readInt();
            for(int i = 0; i < formulas; i++) {
                skip(readInt());
                skip(readInt());
            }
        }
        if((flags & 8) != 0) {
            readString();
        }
    }
}
