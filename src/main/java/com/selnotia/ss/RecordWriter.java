/*
 * Builds records in the base class's recordData buffer and writes them to a SeekableOutput.
 * reserveRecord starts a record with its type and a zero length. The write methods append
 * little-endian values and, when recordCapacity is reached, close the record and carry on in a
 * type-60 record. flushRecord patches the lengths, optionally encrypts and deflates, and writes
 * the bytes out. Strings take two calls: a staging call such as writeArrayCapped fixes and caps
 * the length, then writePendingArray writes the characters. Formulas work the same way through
 * compileFormula and writeFormulaTail, and any clamped or cut value sets a sticky flag that
 * hasFailed reports.
 */
package com.selnotia.ss;

import com.selnotia.io.BufferedOutput;
import com.selnotia.io.SeekableOutput;
import com.selnotia.codec.DoubleEncoder;
import com.selnotia.formula.FormulaEngine;
import com.selnotia.format.RichText;
import com.selnotia.model.RichTextUtil;
import com.selnotia.model.callback.Callback;
import com.selnotia.ss.ref.CellRef;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ConstBase;
import com.selnotia.util.SharedHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class RecordWriter extends RecordBase {
    int savedPosition;
    /**
     * Character cap used by getSharedIndex, and so by writeString when strings are unicode.
     */
    int maxSize = 32767;
    short[] xfBuf = new short[14];
    /**
     * Set while writePendingArray writes characters, so that startContinue repeats the width flag
     * at the head of each continuation.
     */
    boolean inArrayWrite;
    int boolFlag;
    /**
     * Buffer position past which flushRecord rewrites the header as a type-60 record;
     * reserveRecord sets it.
     */
    int recordEnd;
    /**
     * Nonzero when reserveRecord put an 8-byte prefix before the record header; flushRecord then
     * patches the inner length and pads the payload.
     */
    int prefixCount;
    Deflater compressor;
    byte[] compressBuffer;
    String title;
    String label;
    short biffVersion;
    SharedHolder helper = new SharedHolder();
    CharBuffer pendingData;
    int pendingLength;
    byte[] encodedBuffer;
    public int encodedSize;
    int resultLength;
    FormulaEngine recordFactory;
    FormulaCodec encoder;
    private boolean overflowed;
    SeekableOutput output;

    public RecordWriter(Workbook workbook, SeekableOutput stream, boolean buffered, String title, short version) throws Exception {
        super(workbook);
        this.title = title;
        // A null or empty title on an encrypted workbook falls back to a fixed built-in value.
        if ((this.title == null || this.title.length() == 0) && workbook.isEncrypted()) {
            this.title = "VelvetSweatshop";
        }

        this.label = null;
        this.biffVersion = version;
        // Version 0 is taken as 2.
        if (version == 0) {
            this.biffVersion = 2;
        }

        // Runs after the fallback, so the check sees the final title.
        if (this.title != null && this.title.length() > 15 || this.label != null && this.label.length() > 15) {
            this.onNameTooLong();
        }

        this.output = stream;
        if (stream != null) {
            // The stream is acquired here and released by dispose. If wrapping fails, it is
            // released before rethrowing, so the acquire does not leak.
            this.output.acquire();
        }

        try {
            // Only a stream that can't seek is wrapped, and reserveRecord notes record start
            // positions only on random-access output. After wrapping, the writer's own hold on the
            // original stream is released and output refers to the wrapper.
            if (buffered && !stream.isRandomAccess()) {
                BufferedOutput wrapped = new BufferedOutput(stream);
                this.output.release();
                this.output = wrapped;
            }
        } catch (Exception ex) {
            if (this.output != null) {
                this.output.release();
            }

            throw ex;
        }
    }

    /**
     * Reuses the source's workbook, title and version. An encrypting source's cipher is cloned and
     * reset to a block start, so this writer encrypts through its own cipher object starting from
     * a block boundary.
     */
    public RecordWriter(RecordWriter source, SeekableOutput stream, boolean buffered) throws Exception {
        this(source.getWorkbook(), stream, buffered, source.title, source.biffVersion);
        if (source.encrypting) {
            this.cipher = (Encryption)source.cipher.clone();
            this.cipher.resetBlock();
            this.encrypting = true;
        }

    }

    public int getPosition() throws IOException {
        return (int)this.output.getPosition();
    }

    /**
     * After moving the output, resetRecord(0) is called on the base record state.
     */
    public void seekTo(int position) throws IOException {
        this.output.seek(position);
        this.resetRecord(0);
    }

    /**
     * Writes getRecordLength bytes of recordData directly and flushes, without the length
     * patching, encryption or compression that flushRecord applies.
     */
    public void writeAndFlush() throws IOException {
        this.output.write(this.recordData, 0, this.getRecordLength());
        this.output.flush();
    }

    /**
     * Values above maxLargeIndex are clamped to it and flag overflow, except 1073741823, which is
     * clamped without flagging. For example, with a limit of 16383, a value of 20000 flags
     * overflow and writes 16383.
     */
    public void writeRowIndex(int value) throws Exception {
        if (value > this.maxLargeIndex) {
            if (value != 1073741823) {
                this.markOverflow();
            }

            value = this.maxLargeIndex;
        }

        this.writeShort((short)value);
    }

    /**
     * Clamps against maxSmallIndex in the same way and stays silent for 32767; then, when
     * increment is set, a value at the limit is written one higher. For example, limit 255 and
     * value 300 give 256.
     */
    public void writeCappedIndex(int value, boolean increment) throws Exception {
        if (value > this.maxSmallIndex) {
            if (value != 32767) {
                this.markOverflow();
            }

            value = this.maxSmallIndex;
        }

        if (value == this.maxSmallIndex && increment) {
            ++value;
        }

        this.writeShort((short)value);
    }

    /**
     * Sets the largest index written: of rows when large is set, else of columns and the other
     * small indexes.
     */
    public void setLimit(short limit, boolean large) {
        if (large) {
            this.maxLargeIndex = limit;
        } else {
            this.maxSmallIndex = limit;
        }
    }

    public void writeColIndex(int value) throws Exception {
        this.writeCappedIndex(value, false);
    }

    public void writeSaturatedShort(int value) throws Exception {
        // Integer.MAX_VALUE and MIN_VALUE saturate to 32767 and -32768; any other value keeps its
        // low 16 bits, so 40000 becomes -25536.
        this.writeShort(value == 2147483647?32767:(value == -2147483648?-32768:(short)value));
    }

    public void writeObject(int value) throws Exception {
        this.writeShort((short)value);
    }

    /** Writes the low 16 bits of value. */
    public void writeWord(int value) throws IOException {
        this.writeShort((short)value);
    }

    public void writeByteValue(int value) throws Exception {
        this.writeRawByte((byte)value);
    }

    /**
     * Clamps like writeCappedIndex, then keeps only the low 8 bits.
     */
    public void writeClampedByte(int value) throws Exception {
        if (value > this.maxSmallIndex) {
            if (value != 32767) {
                this.markOverflow();
            }

            value = this.maxSmallIndex;
        }

        this.writeByte((byte)value);
    }

    /**
     * Flushes the current record and opens a type-60 record, so data split here continues in a new
     * record.
     */
    public void startContinue() throws IOException {
        this.endRecord();
        this.beginRecord(60);
        if (this.inArrayWrite) {
            this.recordData[this.recordPos++] = (byte)this.boolFlag;
        }

    }

    /**
     * savedPosition gets the output position after the previous record was flushed, which is where
     * the continuation record will start.
     */
    public void startContinueAndMark() throws Exception {
        this.startContinue();
        this.savedPosition = this.getPosition();
    }

    public void beginRecord(int type) throws IOException {
        this.reserveRecord(type, 0, 1073741823);
    }

    public void beginRecordWithCount(int type, int prefix) throws Exception {
        this.reserveRecord(type, prefix, 1073741823);
    }

    /**
     * Builds the header from recordPos 0, so any unflushed bytes are overwritten, and leaves the
     * 2-byte length at 0 for flushRecord to fill. Types with bit 2048 set, other than 2057 and
     * 2150, repeat their type after the header, and flushRecord reads it back at offset 4. The
     * default limit of 1073741823 keeps recordEnd out of reach.
     */
    public void reserveRecord(int type, int prefix, int limit) throws IOException {
        if (this.output.isRandomAccess() && type != 60) {
            this.savedPosition = this.getPosition();
        }

        this.prefixCount = prefix;
        this.recordPos = 0;
        // The prefix starts with type 2129, which has bit 2048 set, so flushRecord treats it as an
        // 8-byte header and patches the length of the record built after it at offset 10.
        if (prefix > 0) {
            this.putShort((short)2129, this.recordPos);
            this.putShort((short)0, this.recordPos + 2);
            this.putShort((short)2129, this.recordPos + 4);
            this.putShort((short)0, this.recordPos + 6);
            this.recordPos += 8;
        }

        this.putShort((short)type, this.recordPos);
        this.putShort((short)0, this.recordPos + 2);
        this.recordPos += 4;
        if ((type & 2048) != 0 && type != 2057 && type != 2150) {
            this.putShort((short)type, this.recordPos);
            this.recordPos += 2;
        }

        this.recordEnd = this.recordPos + limit;
    }

    public void clearPendingData() {
        this.pendingData = null;
    }

    /**
     * Unicode strings count characters, and a string that would start within 7 bytes of capacity
     * starts in a new continuation instead. Other strings are encoded to bytes; a negative result
     * means encodeBuffer is too small, so a null-target encode gives the needed size, the buffer
     * grows and the string is encoded again. A length above limit is cut to it and flags overflow;
     * for example, 300 with a limit of 255 gives 255.
     */
    public int writeArrayCapped(CharBuffer data, int limit) throws Exception {
        this.pendingData = data;
        if (this.unicodeStrings) {
            this.pendingLength = data.length;
            if (this.recordCapacity - this.recordPos < 7) {
                this.startContinueAndMark();
            }
        } else {
            this.pendingLength = this.stringEncoder.encode(this.encodeBuffer, data, 0, data.length);
            if (this.pendingLength < 0) {
                this.growEncodeBuffer(this.stringEncoder.encode(null, data, 0, data.length));
                this.pendingLength = this.stringEncoder.encode(this.encodeBuffer, data, 0, data.length);
            }
        }

        if (this.pendingLength > limit) {
            this.pendingLength = limit;
            this.markOverflow();
        }

        return this.pendingLength;
    }

    /**
     * Caps the length at maxSize, 32767.
     */
    public int getSharedIndex(CharBuffer data) throws Exception {
        return this.writeArrayCapped(data, this.maxSize);
    }

    public int stageString(String text, int limit) throws Exception {
        this.textBuffer.set(text);
        return this.writeArrayCapped(this.textBuffer, limit);
    }

    /** Stages a string, cut to limit characters, for flushRecord; returns its length. */
    public int writeString(CharBuffer data, int limit) throws Exception {
        return this.writeArrayCapped(data, limit);
    }

    /**
     * Stages text through the shared textBuffer, which a later stageString or writeString call
     * overwrites.
     */
    public int getStringSize(String text) throws Exception {
        this.textBuffer.set(text);
        return this.getSharedIndex(this.textBuffer);
    }

    public void writeTrailer() throws Exception {
        this.writePendingArray((Callback)null);
    }

    /** Writes the characters of the string staged by writeString. */
    public void flushRecord() throws Exception {
        this.writeTrailer();
    }

    /**
     * Needs a staged string; it writes pendingLength characters of pendingData and then clears
     * pendingData. For unicode strings it writes a flag byte (1 for wide characters, plus 8 when
     * formatting runs follow), the run count when there are runs, the characters, then each run's
     * start and font index.
     */
    public void writePendingArray(Callback callback) throws Exception {
        if (this.unicodeStrings) {
            if (this.recordCapacity - this.recordPos < 5) {
                this.startContinueAndMark();
            }

            boolean wide = this.pendingData.isWide();
            // The callback gets true when the characters are written one byte each.
            if (callback != null) {
                callback.call(Boolean.valueOf(!wide));
            }

            RichText runs = RichTextUtil.getRuns(this.pendingData);
            this.boolFlag = wide?1:0;
            this.writeByte((byte)(this.boolFlag | (runs != null?8:0)));
            int runCount = 0;
            if (runs != null) {
                this.writeShort((short)(runCount = runs.getRunCount()));
            }

            this.inArrayWrite = true;
            int i;
            if (wide) {
                for(i = 0; i < this.pendingLength; ++i) {
                    // A 2-byte character is never split across records, because a continuation
                    // starts once fewer than 2 bytes remain.
                    if (this.recordCapacity - this.recordPos < 2) {
                        this.startContinueAndMark();
                    }

                    this.writeShort((short)this.pendingData.chars[i]);
                }
            } else {
                // Narrow characters keep only their low 8 bits; writeByte continues into a new
                // record as needed, and the flag byte is repeated there.
                for(i = 0; i < this.pendingLength; ++i) {
                    this.writeByte((byte)this.pendingData.chars[i]);
                }
            }

            this.inArrayWrite = false;
            if (runs != null) {
                for(i = 0; i < runCount; ++i) {
                    // Keeps each start and font pair within one record.
                    if (this.recordCapacity - this.recordPos < 4) {
                        this.startContinueAndMark();
                    }

                    this.writeShort((short)runs.getRunStart(i));
                    this.writeShort((short)runs.getRunFont(i).getLegacyNewIndex());
                }
            }
        } else {
            // Encoded bytes can split across records with no flag byte, because inArrayWrite is
            // false here.
            this.writeBytesRange(this.encodeBuffer, 0, this.pendingLength);
        }

        this.pendingData = null;
    }

    /**
     * The length prefix is 2 bytes capped at 32767 for unicode strings, and otherwise 1 byte
     * capped at 255.
     */
    public void writeString(CharBuffer data) throws Exception {
        int length = this.unicodeStrings ? this.getSharedIndex(data) : this.writeArrayCapped(data, 255);
        if (this.unicodeStrings) {
            this.writeShort((short)length);
        } else {
            this.writeByte((byte)length);
        }

        this.writeTrailer();
    }

    public void writeString(String text) throws Exception {
        this.textBuffer.set(text);
        this.writeString(this.textBuffer);
    }

    /**
     * Copies length bytes from the buffer's current position, continuing into type-60 records
     * whenever recordData fills.
     */
    public void writeBuffer(ByteBuffer buffer, int length) throws Exception {
        int copied = 0;

        while(true) {
            int count = length - copied;
            if (count > this.recordCapacity - this.recordPos) {
                count = this.recordCapacity - this.recordPos;
            }

            buffer.get(this.recordData, this.recordPos, count);
            this.recordPos += count;
            if ((copied += count) == length) {
                return;
            }

            this.startContinue();
        }
    }

    /**
     * When recordData fills, this variant continues in a type-2150 record instead. beginRecord
     * doesn't repeat that type, so it is written here, followed by zeros, a byte 6 when flag is
     * set or 5 otherwise, and a 0: 14 bytes in all before the data resumes.
     */
    public void writeBuffer(ByteBuffer buffer, int length, boolean flag) throws Exception {
        int copied = 0;

        while(true) {
            int count = length - copied;
            if (count > this.recordCapacity - this.recordPos) {
                count = this.recordCapacity - this.recordPos;
            }

            buffer.get(this.recordData, this.recordPos, count);
            this.recordPos += count;
            if ((copied += count) == length) {
                return;
            }

            this.endRecord();
            this.beginRecord(2150);
            this.writeShort((short)2150);
            this.writeShort((short)0);
            this.writeInt(0);
            this.writeInt(0);
            if (flag) {
                this.writeByte((byte)6);
            } else {
                this.writeByte((byte)5);
            }

            this.writeByte((byte)0);
        }
    }

    public void writeByte(byte value) throws IOException {
        this.scratch[0] = value;
        this.writeBytesRange(this.scratch, 0, 1);
    }

    public void writeRawByte(byte value) throws IOException {
        this.writeByte(value);
    }

    public void writeNumberShort(Number value) throws IOException {
        this.writeShort(value != null?value.shortValue():0);
    }

    public void write(byte value) throws IOException {
        this.writeByte(value);
    }

    public void write(short value) throws IOException {
        this.writeShort(value);
    }

    public void write(double value) throws Exception {
        this.writeDouble(value);
    }

    public void write(byte[] bytes) throws Exception {
        this.writeBytes(bytes);
    }

    public void writeShort(short value) throws IOException {
        this.scratch[0] = (byte)value;
        this.scratch[1] = (byte)(value >> 8);
        this.writeBytesRange(this.scratch, 0, 2);
    }

    public void writeNumberInt(Number value) throws Exception {
        this.writeInt(value != null?value.intValue():0);
    }

    public void writeInt(int value) throws IOException {
        this.scratch[0] = (byte)value;
        this.scratch[1] = (byte)(value >> 8);
        this.scratch[2] = (byte)(value >> 16);
        this.scratch[3] = (byte)(value >> 24);
        this.writeBytesRange(this.scratch, 0, 4);
    }

    public void writeDouble(double value) throws Exception {
        DoubleEncoder.putDouble(value, this.scratch, 0);
        this.writeBytesRange(this.scratch, 0, 8);
    }

    public final void endRecord() throws IOException {
        this.flushRecord(false);
    }

    /**
     * Fills in the lengths, then encrypts and writes the buffered record and empties the buffer;
     * an empty buffer does nothing.
     */
    public void flushRecord(boolean flag) throws IOException {
        if (this.recordPos > 0) {
            int offset = 0;
            int type = this.readShort(0) & '\uffff';
            int declaredLength = this.recordPos - 4;
            int headerSize;
            // Header size is 6 for type 2048, 4 for 2057, 8 for other types with bit 2048 set and
            // 4 otherwise. For the 8-byte case, the repeated type at offset 4 is used for the
            // encryption choice below.
            if ((type & 2048) != 0) {
                if (type == 2048) {
                    headerSize = 6;
                } else if (type == 2057) {
                    headerSize = 4;
                } else {
                    type = this.readUShort(4);
                    headerSize = 8;
                }
            } else {
                headerSize = 4;
            }

            int payloadLength = this.recordPos - headerSize;
            // With a prefix, the inner record's length is the payload less its 4-byte header, and
            // the payload is zero-padded to 8 bytes.
            if (this.prefixCount > 0) {
                this.putShort((short)(payloadLength - 4), headerSize + 2);

                for(; payloadLength < 8; ++payloadLength) {
                    this.recordData[this.recordPos++] = 0;
                }
            }

            declaredLength = this.recordPos - 4;
            this.putShort((short)declaredLength, 2);
            // Past recordEnd, the bytes go out as a type-60 record. Its header is placed
            // headerSize - 4 bytes in, over the tail of the original header, and output starts
            // there. For example, headerSize 8 gives offset 4, with the payload still starting at
            // byte 8.
            if (this.recordPos > this.recordEnd) {
                offset = headerSize - 4;
                this.putShort((short)60, offset);
                this.putShort((short)payloadLength, offset + 2);
            }

            // The cipher is told the record's position and body length. Types 47, 225 and 2057
            // only advance the cipher; for all other types the body after the 4-byte header is
            // encrypted in place.
            if (this.encrypting) {
                this.cipher.skipRecordHeader(this.getPosition(), this.recordPos - offset - 4);
                switch(type) {
                case 47:
                case 225:
                case 2057:
                    this.cipher.advanceBytes(this.recordPos - offset - 4);
                    break;
                default:
                    this.cipher.encryptData(this.recordData, offset + 4, this.recordPos);
                }
            }

            // Feeds the record bytes to the Deflater and drains it until it asks for more input;
            // without a finish, Deflater may hold back part of its output.
            if (this.compressor != null) {
                this.compressor.setInput(this.recordData, offset, this.recordPos - offset);

                while(!this.compressor.needsInput()) {
                    int deflated = this.compressor.deflate(this.compressBuffer);
                    if (deflated > 0) {
                        this.output.write(this.compressBuffer, 0, deflated);
                    }
                }
            } else {
                this.output.write(this.recordData, offset, this.recordPos - offset);
            }

            this.recordPos = 0;
        }
    }

    public void writeBytes(byte[] bytes) throws Exception {
        this.writeBytesRange(bytes, 0, bytes.length);
    }

    /**
     * Writes count entries of values, starting at offset, as 2-byte values.
     */
    public void writeRecordBytes(short[] values, int offset, int count) throws Exception {
        for(int i = 0; i < count; ++i) {
            this.writeShort(values[offset + i]);
        }

    }

    /**
     * Fills recordData up to recordCapacity, then calls startContinue and repeats, so a long run
     * spans several records.
     */
    public void writeBytesRange(byte[] bytes, int offset, int length) throws IOException {
        int copied = 0;

        while(true) {
            int count = length - copied;
            if (count > this.recordCapacity - this.recordPos) {
                count = this.recordCapacity - this.recordPos;
            }

            System.arraycopy(bytes, offset, this.recordData, this.recordPos, count);
            offset += count;
            this.recordPos += count;
            if ((copied += count) == length) {
                return;
            }

            this.startContinue();
        }
    }

    /**
     * Writes count zero bytes from scratch in pieces of 8; for example, 20 is written as 8, 8 and
     * 4, and zero or a negative count writes nothing.
     */
    public void writePadding(int count) throws Exception {
        ConstBase.memzero(this.scratch, 0, 8);

        while(count > 8) {
            this.writeBytesRange(this.scratch, 0, 8);
            count -= 8;
        }

        if (count > 0) {
            this.writeBytesRange(this.scratch, 0, count);
        }

    }

    public void writeFormulaTail() throws Exception {
        if (this.encodedSize > 0) {
            this.writeBytesRange(this.encodedBuffer, 0, this.encodedSize);
        }

    }

    /**
     * Drops the reference to a block's first cell that leads the tokens of an array formula's
     * cells, which the ARRAY record holds without it; returns the length of the tokens left.
     */
    public int dropLeadingReference() {
        // copyOfRange makes a new array, so the encoder's own buffer is left untouched. For
        // example, 12 bytes of tokens become 7.
        if (this.resultLength > 5 && this.encodedSize >= 5 && this.encodedBuffer[0] == 1) {
            this.encodedBuffer = java.util.Arrays.copyOfRange(this.encodedBuffer, 5, this.encodedSize);
            this.resultLength -= 5;
            this.encodedSize -= 5;
        }
        return this.resultLength;
    }

    /** Writes the tokens of the formula encoded by writeRefs. */
    public void writeSpace() throws Exception {
        this.writeFormulaTail();
    }

    /**
     * A null source leaves both sizes at 0, and a status of 2 from applyFormula flags overflow.
     * The encoder's buffer, end and size are kept for writeFormulaTail and dropLeadingReference.
     */
    public int compileFormula(CellValue source, int offset, int length, int mode) throws Exception {
        this.encodedSize = 0;
        this.resultLength = 0;
        if (source != null) {
            FormulaCodec enc = this.getEncoder();
            if (enc.applyFormula(source, offset, length, mode, 2048) == 2) {
                this.markOverflow();
            }

            this.encodedBuffer = enc.getBuffer();
            this.resultLength = enc.getEnd();
            this.encodedSize = enc.getSize();
        }

        return this.resultLength;
    }

    /** Encodes a formula for writeSpace; returns the length of its tokens. */
    public int writeRefs(CellValue source, int offset, int length, int mode) throws Exception {
        return this.compileFormula(source, offset, length, mode);
    }

    /**
     * Uses recordFactory when it is set, else the workbook's calc chain.
     */
    final FormulaEngine getFactory() {
        return this.recordFactory == null?this.workbook.getCalcChain():this.recordFactory;
    }

    /**
     * Created on first use with (short)5 and false, then reused.
     */
    public final FormulaCodec getEncoder() {
        FormulaCodec enc;
        if (this.encoder == null) {
            this.encoder = enc = this.getFactory().createEncoder(this.workbook, (short)5, false);
        } else {
            enc = this.encoder;
        }

        return enc;
    }

    // Stores a little-endian short into the record buffer.
    void putShort(short value, int position) {
        this.recordData[position] = (byte)value;
        this.recordData[position + 1] = (byte)(value >>> 8);
    }

    /**
     * overflowed is private and set only here, so hasFailed stays true after the first overflow.
     */
    public final void markOverflow() throws Exception {
        if (!this.overflowed) {
            this.overflowed = true;
        }

    }

    public final boolean hasFailed() {
        return this.overflowed;
    }

    /**
     * Releases the output and nulls the field, so later calls do nothing.
     */
    public void dispose() throws Exception {
        if (this.output == null) {
            return;
        }

        this.output.release();
        this.output = null;
    }

    public void close() throws Exception {
        this.dispose();
    }

    /**
     * The reference is reset after it is written, ready for reuse.
     */
    public void writeRef(CellRef ref) throws Exception {
        this.writeShort(ref.toShort());
        ref.reset();
    }

    public void writeRefAsInt(CellRef ref) throws Exception {
        this.writeInt(ref.toInt());
        ref.reset();
    }

    /**
     * Returns -1 when both cells are null; otherwise it takes the index of first, or of second
     * when first is null, and maps it through the workbook palette's mapColor.
     */
    public int resolveIndex(Cell first, Cell second) {
        return first == null && second == null?-1:this.mapIndex((int)(first != null?first:second).getIndex(), -1);
    }

    public int mapIndex(int index, int fallback) {
        return this.getWorkbook().getPalette().mapColor(index);
    }
}
