/*
 * Holds the mutable state a BIFF writer shares while building records: the byte buffer of the
 * current record and its position, the cap on record size, scratch and text buffers, index limits
 * and the cipher state of the stream. beginWorkbook resets position and encryption before a stream
 * is written. resetRecord rewinds within the buffer. readShort and readUShort read back
 * little-endian values already written.
 */
package com.selnotia.ss;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharEncoder;

/**
 * Record buffer shared by the BIFF writers: the bytes of the record being built, its write
 * position, the limits of row and column indexes, and the cipher of an encrypted stream.
 */
public class RecordBase {
    /** Largest record: a 4-byte header and 8224 bytes of data. */
    public static final int MAX_RECORD = 8228;

    public Workbook workbook;
    public byte[] recordData = new byte[MAX_RECORD + 16];
    public int recordPos;
    /**
     * A public field apart from MAX_RECORD, so the limit getRecordLimit reports can be set without
     * changing the buffer's size.
     */
    public int recordCapacity = MAX_RECORD;
    public byte[] scratch = new byte[16];
    public CharBuffer textBuffer = new CharBuffer();
    /** text a writer builds before writing it, such as a number format code */
    public CharBuffer stringBuffer = new CharBuffer();
    /**
     * Largest row and column index values a writer may use.
     */
    public int maxLargeIndex = 65535;
    public int maxSmallIndex = 255;
    public Encryption cipher;
    public boolean encrypting;
    public boolean unicodeStrings = true;
    public CharEncoder stringEncoder;
    public byte[] encodeBuffer = new byte[256];

    public RecordBase(Workbook workbook) {
        this.workbook = workbook;
        this.stringEncoder = new CharEncoder(1252);
    }

    public final Workbook getWorkbook() {
        return this.workbook;
    }

    /** Bytes a record can hold, its 4-byte header included. */
    public final int getRecordLimit() {
        return this.recordCapacity;
    }

    /**
     * Whether a row of the given auto-size flag and height matches the sheet's default row, so
     * that it needs no ROW record of its own for its layout.
     */
    protected static boolean isDefaultRow(boolean defaultAuto, int defaultHeight, boolean auto, int height) {
        // Both must match: a row with the default height but a different auto-size flag does not
        // count as a default row.
        return auto == defaultAuto && height == defaultHeight;
    }

    /** 1 for true and 0 for false, as flag bits of a record are written. */
    public static int writeFlagValue(boolean flag) {
        return flag ? 1 : 0;
    }

    /**
     * Starts a new workbook stream: no record is pending and nothing is encrypted until the
     * stream's encryption record has been written.
     */
    public void beginWorkbook() {
        // Also drops any cipher left from an earlier stream, so a new stream never starts out
        // encrypted.
        this.recordPos = 0;
        this.cipher = null;
        this.encrypting = false;
    }

    /** Bytes of the current record built so far, its header included. */
    public final int getRecordLength() {
        return this.recordPos;
    }

    /** Drops the current record and continues writing at the given position of the buffer. */
    public void resetRecord(int position) {
        this.recordPos = position;
    }

    public final short readShort(int position) {
        // Little-endian: the byte at position is the low one and the next is the high one, so
        // bytes 0x34, 0x12 give 0x1234; the sign comes from the high byte.
        return (short)(this.recordData[position] & 0xFF | (this.recordData[position + 1] & 0xFF) << 8);
    }

    public final int readUShort(int position) {
        // Masking drops the sign, so bytes 0xFF, 0xFF read as -1 from readShort but as 65535 here.
        return this.readShort(position) & 0xFFFF;
    }

    protected void growEncodeBuffer(int size) {
        // Only grows, and replaces the array without copying, so earlier contents are lost; a
        // smaller size keeps the current buffer.
        if (size > this.encodeBuffer.length) {
            this.encodeBuffer = new byte[size];
        }
    }

    /**
     * The password of an encrypted file keys the cipher with at most 15 characters; a longer one
     * is refused.
     */
    protected void onNameTooLong() throws Exception {
        throw new com.selnotia.util.InvalidArgumentException("Password is longer than 15 characters");
    }
}
