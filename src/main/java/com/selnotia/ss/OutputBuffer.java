/*
 * Collects little-endian primitives, strings and rich-text runs in a fixed 8228-byte buffer and
 * sends them to a stream in frames. Each frame is a header of two base-128 lengths, then the bytes
 * in use; the first length is the pending count from setPendingCount and the second is the number
 * of bytes in use. setOutput must be called before the buffer first fills, because writeBytes
 * flushes through the wrapped stream. encodeChunk encodes part of a cell formula through a lazily
 * created encoder and keeps the result for finish to append.
 */
package com.selnotia.ss;

import com.selnotia.io.StreamOutput;
import com.selnotia.io.SeekableOutput;
import com.selnotia.codec.DoubleEncoder;
import com.selnotia.formula.FormulaEngine;
import com.selnotia.format.RichText;
import com.selnotia.model.RichTextUtil;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ConstBase;

import java.io.IOException;
import java.io.OutputStream;

public class OutputBuffer {
    private int bufferSize;
    private int pendingCount;
    /**
     * Eight bytes: holds one encoded primitive on its way to writeBytes, and holds the frame
     * header in writeHeader.
     */
    private byte[] scratch;
    public byte[] buffer;
    public int bufferUsed;
    SeekableOutput output;
    public WorksheetImpl context;
    public Workbook book;
    byte[] chunk;
    public int chunkSize;
    int resultLength;
    FormulaEngine factory;
    FormulaCodec encoder;

    public OutputBuffer(Workbook book, WorksheetImpl context) {
        this.book = book;
        this.bufferSize = 8228;
        this.buffer = new byte[this.bufferSize];
        this.context = context;
        this.scratch = new byte[8];
    }

    public void setOutput(OutputStream stream) {
        this.output = new StreamOutput(stream);
    }

    public void setPendingCount(int count) {
        this.pendingCount = count;
    }

    public void writeByte(byte value) {
        this.scratch[0] = value;
        this.writeBytes(this.scratch, 0, 1);
    }

    public void writeByteCopy(byte value) {
        this.scratch[0] = value;
        this.writeBytes(this.scratch, 0, 1);
    }

    /**
     * Copies in pieces no larger than the free space and flushes a full buffer only when bytes
     * remain to copy, so a write that ends exactly at capacity leaves the buffer full until a
     * later write or flush. Example: with 8220 bytes used, writing 20 bytes copies 8, flushes,
     * then copies 12.
     */
    public void writeBytes(byte[] bytes, int offset, int length) {
        int copied = 0;
        while (true) {
            int chunk = length - copied;
            if (chunk > this.bufferSize - this.bufferUsed) {
                chunk = this.bufferSize - this.bufferUsed;
            }

            System.arraycopy(bytes, offset, this.buffer, this.bufferUsed, chunk);
            offset += chunk;
            this.bufferUsed += chunk;
            if ((copied += chunk) == length) {
                return;
            }

            try {
                this.flushBuffer();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public void writeShort(short value) {
        this.scratch[0] = (byte)value;
        this.scratch[1] = (byte)(value >> 8);
        this.writeBytes(this.scratch, 0, 2);
    }

    public void writeUShort(int value) {
        this.scratch[0] = (byte)value;
        this.scratch[1] = (byte)(value >> 8);
        this.writeBytes(this.scratch, 0, 2);
    }

    public void writeInt(int value) {
        this.scratch[0] = (byte)value;
        this.scratch[1] = (byte)(value >> 8);
        this.scratch[2] = (byte)(value >> 16);
        this.scratch[3] = (byte)(value >> 24);
        this.writeBytes(this.scratch, 0, 4);
    }

    public void writeDouble(double value) {
        DoubleEncoder.putDouble(value, this.scratch, 0);
        this.writeBytes(this.scratch, 0, 8);
    }

    /**
     * A null or empty string is written as length -1 with no characters; any other string is
     * written as a 4-byte length, then each char as a 2-byte little-endian unit.
     */
    public void writeString(String s) {
        int length = -1;
        if (s != null && s.length() > 0) {
            length = s.length();
        }

        this.writeInt(length);

        for (int i = 0; i < length; ++i) {
            this.writeShort((short)s.charAt(i));
        }
    }

    /**
     * Unlike writeString, an empty string gets length 0 here.
     */
    public void writeUnicodeString(String s) {
        int length = s.length();
        this.writeInt(length);

        for (int i = 0; i < length; ++i) {
            this.writeShort((short)s.charAt(i));
        }
    }

    /**
     * Layout: a flag byte that is 1 when the text carries formatting runs, the 4-byte char count
     * and each char as 2 bytes; when flagged, these are followed by the run count and, for each
     * run, its start and font index as 2 bytes each.
     */
    public void writeShortArray(CharBuffer array) {
        int count = array.length;
        RichText runs = RichTextUtil.getRuns(array);
        this.writeByte((byte)(runs != null ? 1 : 0));
        this.writeInt(count);

        int i;
        for (i = 0; i < count; ++i) {
            this.writeShort((short)array.chars[i]);
        }

        if (runs != null) {
            count = runs.getRunCount();
            this.writeInt(count);

            for (i = 0; i < count; ++i) {
                this.writeShort((short)runs.getRunStart(i));
                this.writeShort((short)runs.getRunFont(i).getLegacyNewIndex());
            }
        }

    }

    /**
     * Zeroes scratch, places the pending count and then bufferUsed one after the other as
     * variable-length integers, and writes only the bytes they took.
     */
    public void writeHeader() throws IOException {
        ConstBase.memzero(this.scratch, 0, 8);
        int i = this.pendingCount;
        int length = this.encodeLength(this.bufferUsed, this.encodeLength(i, 0));
        this.output.write(this.scratch, 0, length);
    }

    // Stores value as a 7-bit variable-length integer in scratch and returns the next offset.
    int encodeLength(int value, int offset) {
        int i = value;
        // The low 7 bits go first with the high bit set, then the rest is encoded recursively; for
        // example, 300 becomes 0xAC then 0x02, and the returned offset advances by 2.
        if (i > 127) {
            this.scratch[offset++] = (byte)(i & 127 | 128);
            offset = this.encodeLength(i >> 7, offset);
        } else {
            this.scratch[offset++] = (byte)(i & 127);
        }

        return offset;
    }

    /**
     * The header goes out before the data, and bufferUsed is reset only after both are written, so
     * the header's length matches the bytes that follow it.
     */
    public final void flushBuffer() throws IOException {
        this.writeHeader();
        this.output.write(this.buffer, 0, this.bufferUsed);
        this.bufferUsed = 0;
    }

    /**
     * Appends the bytes kept by the last encodeChunk, then writes a 4-byte zero when chunkSize
     * equals resultLength, which includes the case where nothing was encoded.
     */
    public void finish() {
        if (this.chunkSize > 0) {
            this.writeBytes(this.chunk, 0, this.chunkSize);
        }

        if (this.chunkSize == this.resultLength) {
            this.writeInt(0);
        }
    }

    /**
     * Resets the kept result first, so a null source leaves chunkSize and the returned length at
     * 0. A status of 2 from applyFormula calls onEncodeComplete; the array returned by getBuffer
     * is kept as given.
     */
    public int encodeChunk(CellValue source, int offset, int length, int mode) {
        this.chunkSize = 0;
        this.resultLength = 0;

        if (source != null) {
            FormulaCodec enc = this.getEncoder();
            if (enc.applyFormula(source, offset, length, mode, 2048) == 2) {
                this.onEncodeComplete();
            }

            this.chunk = enc.getBuffer();
            this.resultLength = enc.getEnd();
            this.chunkSize = enc.getSize();
        }

        return this.resultLength;
    }

    /**
     * Uses the factory field when it is set, else the workbook's calc chain.
     */
    final FormulaEngine getFactory() {
        return this.factory == null ? this.book.getCalcChain() : this.factory;
    }

    /**
     * Created on first use with (short)3 and false, then reused, so every encodeChunk call shares
     * one encoder.
     */
    public final FormulaCodec getEncoder() {
        FormulaCodec enc;
        if (this.encoder == null) {
            this.encoder = enc = this.getFactory().createEncoder(this.book, (short)3, false);
        } else {
            enc = this.encoder;
        }

        return enc;
    }

    public final void onEncodeComplete() {
    }
}
