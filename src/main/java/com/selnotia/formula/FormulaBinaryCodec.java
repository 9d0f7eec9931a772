/*
 * Works as a cursor over a growable byte array. The read methods decode little-endian values at
 * pos and advance it; the write methods append at pos and grow data through ensure. refSize turns
 * a stored reference into the public firstRow to extCol2 fields, and writeCellAddress and
 * writeAreaAddress write the same layouts, converting relative parts with row and col. Jumps to
 * later tokens are written in two steps: writeChild reserves a word, and writeNode, called where
 * the target starts, fills it in. beginWrite clears that state and the cursors, so it must come
 * before each formula.
 */
package com.selnotia.formula;

import com.selnotia.ss.NameRecord;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.MutableConst;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Reads and writes formula tokens in their binary (BIFF) form, little-endian, in data from
 * pos. The reference layout depends on mode: 1 and 4 the BIFF5 form, 2 and 5 the BIFF8 form,
 * 3 the BIFF12 form, any other value the engine's own form (the BIFF12 layout without limits).
 * Array constants and other data that follows the tokens goes to extra.
 */
public class FormulaBinaryCodec extends MutableConst {
    /**
     * Grown only by ensure; the readers do not check its length, so reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] data;
    /**
     * Shared cursor for reading and writing; peekByte and the At readers read relative to it
     * without moving it.
     */
    public int pos;
    /** Cell the formula belongs to; relative references are written relative to it. */
    public int row, col;
    public int flags;
    public short mode;
    public boolean legacy;
    public boolean is3d;
    public boolean enabled = true;
    public int biffVersion;
    /**
     * The index sheetIndexOf gives a range with no recorded new position.
     */
    public int sheetIndex;
    public com.selnotia.ss.Workbook book;
    /** Data written behind the tokens, created on first use. */
    public FormulaBinaryCodec extra;

    /**
     * Bounds the shared-formula form of refSize uses to tell stored negative offsets from positive
     * ones.
     */
    public int MAX_ROW = 1073741823;
    public int MAX_COL = 32767;
    public int MIN_ROW = 0;
    public int MIN_COL = 0;

    /**
     * The reference that refSize decoded, in the order the emitter takes it: row and column of
     * a cell (firstRow, lastRow), or first row, first column, last row, last column of a block
     * (firstRow, lastRow, firstCol, lastCol). extRow1 to extCol2 tell which parts are relative.
     */
    public int firstRow, lastRow, firstCol, lastCol;
    public boolean extRow1, extCol1, extRow2, extCol2;

    /** Jumps written before their target: the position of the word and what to add. */
    private final ArrayList<Object[]> pendingJumps = new ArrayList<Object[]>();
    /**
     * Start positions of the tokens written so far, keyed by identity so that equal but distinct
     * nodes keep separate positions.
     */
    private final IdentityHashMap<ParseNode, Integer> nodeStarts = new IdentityHashMap<ParseNode, Integer>();

    public FormulaBinaryCodec() {
        this(new byte[256]);
    }

    public FormulaBinaryCodec(byte[] data) {
        this.data = data;
    }

    // ---- reading ----

    public int peekByte(int offset) {
        return data[pos + offset] & 0xff;
    }

    public void skip(int count) {
        pos += count;
    }

    public int readByte() {
        return data[pos++] & 0xff;
    }

    /** The token code at pos, class bits included. */
    public short readFlags() {
        return (short) readByte();
    }

    public int readWord() {
        int v = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        return v;
    }

    public int readShort() {
        // Sign-extended: bytes FF FF give -1, where readWord and readInt16 give 65535.
        return (short) readWord();
    }

    public int readInt16() {
        return readWord();
    }

    /**
     * Unsigned, and pos is not moved, as with peekByte.
     */
    public int readShortAt(int offset) {
        return (data[pos + offset] & 0xff) | (data[pos + offset + 1] & 0xff) << 8;
    }

    public int readIntAt(int offset) {
        int p = pos + offset;
        return (data[p] & 0xff) | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
    }

    public int readInt() {
        int v = readIntAt(0);
        pos += 4;
        return v;
    }

    public double readDouble() {
        // The low half is masked to a long so that a set top bit does not fill the high half with
        // ones.
        long bits = (readIntAt(0) & 0xffffffffL) | ((long) readIntAt(4)) << 32;
        pos += 8;
        return Double.longBitsToDouble(bits);
    }

    /**
     * Reads a text into text. In the BIFF8 form its length is a byte (a word inside an array
     * constant) and a flag byte tells whether the characters take one byte or two; the other
     * forms have a word of length and two bytes per character.
     */
    public void readString(CharBuffer text, boolean inArray) {
        int n;
        boolean wide = true;
        if (mode == 2 || mode == 5) {
            // Inside an array constant the length is a word, elsewhere a byte.
            n = inArray ? readWord() : readByte();
            wide = (readByte() & 1) != 0;
        } else
            n = readWord();
        // Characters are appended after what text already holds; the buffer is grown once before
        // the loop.
        text.ensureSize(text.length + n);
        for (int i = 0; i < n; i++)
            text.append(wide ? (char) readWord() : (char) readByte());
    }

    /**
     * Maps a token code to its base form: operand tokens of any class to 0x20 to 0x3f; in the
     * legacy forms the relative-reference tokens 0x2c and 0x2d keep their own code.
     */
    public short decodePtg(short code) {
        return ParseNode.baseType(code);
    }

    /** Size in bytes of the data of an operand token that is skipped. */
    public int operandSize(short type) {
        // Modes 1 and 4 are tested first, so legacy plays no part there. Otherwise BIFF12 and the
        // engine's form use 6 and 12 bytes where BIFF8 uses 4 and 8. Example: type 43 in mode 2
        // with legacy set needs 8 bytes.
        boolean wide = mode == 3 || !legacy;
        switch (type) {
        case 38:
        case 39:
        case 40:
        case 41:
            return 6;
        case 42:
        case 44:
            return mode == 1 || mode == 4 ? 3 : wide ? 6 : 4;
        case 43:
        case 45:
            return mode == 1 || mode == 4 ? 6 : wide ? 12 : 8;
        case 46:
        case 47:
            return wide ? 6 : 4;
        default:
            return 0;
        }
    }

    /**
     * Decodes the cell or block reference at pos + offset into firstRow to lastCol and extRow1
     * to extCol2 and returns its size. nForm marks the form of shared formulas, whose relative
     * parts are stored as offsets; otherwise relative parts are turned into offsets from row and
     * col.
     */
    public int refSize(int offset, boolean isArea, boolean nForm) {
        int p = pos + offset;
        int r1, r2 = 0, c1, c2 = 0;
        boolean rr1, cr1, rr2 = false, cr2 = false;
        int size;
        // BIFF5: the row word carries the relative flags in its top two bits above a 14-bit row,
        // and columns are single bytes.
        if (mode == 1 || mode == 4) {
            int w1 = word(p);
            if (isArea) {
                int w2 = word(p + 2);
                c1 = data[p + 4] & 0xff;
                c2 = data[p + 5] & 0xff;
                r2 = w2 & 0x3fff;
                rr2 = (w2 & 0x8000) != 0;
                cr2 = (w2 & 0x4000) != 0;
                size = 6;
            } else {
                c1 = data[p + 2] & 0xff;
                size = 3;
            }
            r1 = w1 & 0x3fff;
            rr1 = (w1 & 0x8000) != 0;
            cr1 = (w1 & 0x4000) != 0;
        } else if (mode == 2 || mode == 5) {
            if (isArea) {
                r1 = word(p);
                r2 = word(p + 2);
                int f1 = word(p + 4), f2 = word(p + 6);
                c1 = f1 & 0xff;
                c2 = f2 & 0xff;
                rr1 = (f1 & 0x8000) != 0;
                cr1 = (f1 & 0x4000) != 0;
                rr2 = (f2 & 0x8000) != 0;
                cr2 = (f2 & 0x4000) != 0;
                size = 8;
            } else {
                r1 = word(p);
                int f1 = word(p + 2);
                c1 = f1 & 0xff;
                rr1 = (f1 & 0x8000) != 0;
                cr1 = (f1 & 0x4000) != 0;
                size = 4;
            }
        } else {
            if (isArea) {
                r1 = intAt(p);
                r2 = intAt(p + 4);
                int f1 = word(p + 8), f2 = word(p + 10);
                c1 = f1 & 0x3fff;
                c2 = f2 & 0x3fff;
                rr1 = (f1 & 0x8000) != 0;
                cr1 = (f1 & 0x4000) != 0;
                rr2 = (f2 & 0x8000) != 0;
                cr2 = (f2 & 0x4000) != 0;
                size = 12;
            } else {
                r1 = intAt(p);
                int f1 = word(p + 4);
                c1 = f1 & 0x3fff;
                rr1 = (f1 & 0x8000) != 0;
                cr1 = (f1 & 0x4000) != 0;
                size = 6;
            }
        }
        // Example in mode 2: the cell bytes 05 00 03 C0 give row 5 and column word 0xC003, so
        // column 3 with both parts relative. With row 2 and col 1, the fields become 3 and 2.
        r1 = relativeRow(r1, rr1, nForm);
        c1 = relativeCol(c1, cr1, nForm);
        extRow1 = rr1;
        extCol1 = cr1;
        if (isArea) {
            firstRow = r1;
            lastRow = c1;
            firstCol = relativeRow(r2, rr2, nForm);
            lastCol = relativeCol(c2, cr2, nForm);
            extRow2 = rr2;
            extCol2 = cr2;
        } else {
            firstRow = r1;
            lastRow = c1;
        }
        return size;
    }

    private int relativeRow(int value, boolean relative, boolean nForm) {
        if (!relative)
            return value;
        if (nForm) {
            int span = MAX_ROW - MIN_ROW + 1;
            // A value above MAX + MIN is read as a negative offset by subtracting the span of the
            // axis.
            return value > MAX_ROW + MIN_ROW ? value - span : value;
        }
        // Outside the shared form, stored positions become offsets from the formula's own cell.
        return value - row;
    }

    private int relativeCol(int value, boolean relative, boolean nForm) {
        if (!relative)
            return value;
        if (nForm) {
            int span = MAX_COL - MIN_COL + 1;
            return value > MAX_COL + MIN_COL ? value - span : value;
        }
        return value - col;
    }

    private int word(int p) {
        return (data[p] & 0xff) | (data[p + 1] & 0xff) << 8;
    }

    private int intAt(int p) {
        return (data[p] & 0xff) | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
    }

    // ---- writing ----

    protected void ensure(int count) {
        // Grows to twice the size or to exactly what is needed, whichever is more; only the bytes
        // before pos are copied.
        if (pos + count > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, pos + count)];
            System.arraycopy(data, 0, grown, 0, pos);
            data = grown;
        }
    }

    public void writeByte(int b) {
        ensure(1);
        data[pos++] = (byte) b;
    }

    public void writeWord(int w) {
        ensure(2);
        data[pos++] = (byte) w;
        data[pos++] = (byte) (w >> 8);
    }

    public void writeShort(int w) {
        writeWord(w);
    }

    public void writeU16(int w) {
        writeWord(w);
    }

    public void writeInt(int v) {
        ensure(4);
        data[pos++] = (byte) v;
        data[pos++] = (byte) (v >> 8);
        data[pos++] = (byte) (v >> 16);
        data[pos++] = (byte) (v >> 24);
    }

    public void writeIntValue(int v) {
        writeInt(v);
    }

    public void writeDouble(double d) {
        long bits = Double.doubleToLongBits(d);
        // Low half first, matching readDouble.
        writeInt((int) bits);
        writeInt((int) (bits >>> 32));
    }

    public void writeBytes(byte[] bytes, int count) {
        ensure(count);
        System.arraycopy(bytes, 0, data, pos, count);
        pos += count;
    }

    /** A text: its length, then its characters as UTF-16. */
    public void writeString(CharBuffer text) {
        writeText(text, false);
    }

    private void writeText(CharBuffer text, boolean inArray) {
        int n = text == null ? 0 : text.length;
        // BIFF8 texts are always written with flag byte 1 and two bytes per character, which
        // readString reads back on its wide path; a null text writes length 0.
        if (mode == 2 || mode == 5) {
            if (inArray)
                writeWord(n);
            else
                writeByte(n);
            writeByte(1);
        } else {
            writeWord(n);
        }
        for (int i = 0; i < n; i++)
            writeWord(text.chars[i]);
    }

    public void writeOpcode(short code) {
        writeByte(code);
    }

    /** The kind byte of an attribute token. */
    public void writeLength(int attr) {
        writeByte(attr);
    }

    public void writeCount(int count) {
        writeWord(count);
    }

    /**
     * A cell address: relative parts are written as positions, relative to the formula's cell.
     */
    public void writeCellAddress(int r, int c, boolean rowRel, boolean colRel) {
        // Relative parts become positions, masked to 20 bits for rows and 14 for columns, so a
        // negative sum wraps. Example: row 2, col 1 and relative 3, 2 give row 5 and column 3. In
        // mode 2 these are written as 05 00 03 C0, the bytes refSize reads back as 3, 2.
        int rowValue = rowRel ? (r + row) & 0xfffff : r;
        int colValue = colRel ? (c + col) & 0x3fff : c;
        int colFlags = (colValue & (mode == 2 || mode == 5 ? 0xff : 0x3fff)) | (rowRel ? 0x8000 : 0) | (colRel ? 0x4000 : 0);
        // BIFF5 writes a 14-bit row with both flags, then the column as one byte.
        if (mode == 1 || mode == 4) {
            writeWord((rowValue & 0x3fff) | (rowRel ? 0x8000 : 0) | (colRel ? 0x4000 : 0));
            writeByte(colValue);
            return;
        }
        if (mode == 2 || mode == 5)
            writeWord(rowValue);
        else
            writeInt(rowValue);
        writeWord(colFlags);
    }

    /** A block address; relative holds bits 1, 2, 4, 8 for first row, first column, last row, last column. */
    public void writeAreaAddress(int r1, int c1, int r2, int c2, int relative) {
        // Example: relative 5 (1 + 4) makes both rows relative and leaves both columns absolute.
        int row1 = (relative & 1) != 0 ? (r1 + row) & 0xfffff : r1;
        int row2 = (relative & 4) != 0 ? (r2 + row) & 0xfffff : r2;
        int col1 = (relative & 2) != 0 ? (c1 + col) & 0x3fff : c1;
        int col2 = (relative & 8) != 0 ? (c2 + col) & 0x3fff : c2;
        int mask = mode == 2 || mode == 5 ? 0xff : 0x3fff;
        if (mode == 1 || mode == 4) {
            writeWord((row1 & 0x3fff) | ((relative & 1) != 0 ? 0x8000 : 0) | ((relative & 2) != 0 ? 0x4000 : 0));
            writeWord((row2 & 0x3fff) | ((relative & 4) != 0 ? 0x8000 : 0) | ((relative & 8) != 0 ? 0x4000 : 0));
            writeByte(col1);
            writeByte(col2);
            return;
        }
        if (mode == 2 || mode == 5) {
            writeWord(row1);
            writeWord(row2);
        } else {
            writeInt(row1);
            writeInt(row2);
        }
        writeWord((col1 & mask) | ((relative & 1) != 0 ? 0x8000 : 0) | ((relative & 2) != 0 ? 0x4000 : 0));
        writeWord((col2 & mask) | ((relative & 4) != 0 ? 0x8000 : 0) | ((relative & 8) != 0 ? 0x4000 : 0));
    }

    /** The values of an array constant: columns - 1, rows - 1, then each value with a type byte. */
    public void writeGrid(CellGrid values) {
        // Example: a 2-row, 3-column array starts with byte 2 and word 1, then gives its values
        // row by row.
        writeByte(values.cols() - 1);
        writeWord(values.rows() - 1);
        for (int i = 0; i < values.rows(); i++)
            for (int j = 0; j < values.cols(); j++) {
                ComplexCell v = values.cell(i, j);
                // Every entry except text takes 9 bytes: a type byte and 8 data bytes, zero-filled
                // after the value byte of booleans and errors, and entirely zero for empty cells.
                switch (v.type) {
                case ComplexCell.NUMBER:
                    writeByte(1);
                    writeDouble(v.value);
                    break;
                case ComplexCell.TEXT:
                    writeByte(2);
                    // Texts inside arrays get a word length in BIFF8.
                    writeText(v.text, true);
                    break;
                case ComplexCell.BOOLEAN:
                    writeByte(4);
                    writeByte((int) v.value);
                    writeBytes(new byte[7], 7);
                    break;
                case ComplexCell.ERROR:
                    writeByte(16);
                    writeByte((int) v.value);
                    writeBytes(new byte[7], 7);
                    break;
                default:
                    writeByte(0);
                    writeBytes(new byte[8], 8);
                    break;
                }
            }
    }

    /**
     * The offset of a jump to target, a later token: a word is reserved now and filled in
     * when the target is written (see writeNode). The offset counts from the end of the word,
     * plus adjust.
     */
    public void writeChild(ParseNode target, int adjust) {
        Integer start = nodeStarts.get(target);
        if (start != null) {
            // The target is already written, so the offset is negative. Example: target at 10,
            // word at 20 and adjust 0 give 10 - 22 = -12, the word 0xFFF4.
            writeWord(start - (pos + 2) + adjust);
            return;
        }
        // The target is not yet written, so a zero word holds the place until writeNode patches
        // it.
        pendingJumps.add(new Object[] { target, pos, adjust });
        writeWord(0);
    }

    /** The next token starts at pos: jumps to it are filled in. */
    public void writeNode(ParseNode next) {
        if (next == null)
            return;
        nodeStarts.put(next, pos);
        // Walks backwards so that remove(i) skips no entries; every pending jump to next is
        // filled. Example: a word at 4 with adjust 0 and next starting at 12 gets 12 - 6 = 6.
        for (int i = pendingJumps.size(); --i >= 0;) {
            Object[] jump = pendingJumps.get(i);
            if (jump[0] == next) {
                int at = (Integer) jump[1];
                int value = pos - (at + 2) + (Integer) jump[2];
                data[at] = (byte) value;
                data[at + 1] = (byte) (value >> 8);
                pendingJumps.remove(i);
            }
        }
    }

    /** Starts writing a new formula. */
    public void beginWrite() {
        // The bytes already in data stay; only the cursors, including extra's, and the jump state
        // are reset.
        pos = 0;
        pendingJumps.clear();
        nodeStarts.clear();
        if (extra != null)
            extra.pos = 0;
    }

    /** The index under which a sheet range is written (its place in the book's link table). */
    public int sheetIndexOf(RefInfo info) {
        // A range without a recorded new position falls back to the sheetIndex field.
        return info.isLegacyNewIndexDefined() ? info.getLegacyNewIndex() : sheetIndex;
    }

    /**
     * The sheet range written under index when no link table was read: the engine's range with
     * that index (as sheetIndexOf gives it), else the first sheet of the book.
     */
    RefInfo sheetRangeAt(FormulaEngine engine, int index, com.selnotia.ss.Workbook book) {
        // Linear search of the engine's areas by their recorded new position.
        for (int i = 0, n = engine.getAreaCount(); i < n; i++)
            if (engine.getArea(i).getLegacyNewIndex() == index)
                return engine.getArea(i);
        // Fallback: the range findArea gives at 0, 0 for the entry findOrAddName returns for the
        // book itself.
        return engine.findArea(engine.findOrAddName(book, false, null, book), 0, 0);
    }

    /** The index under which a defined name is written. */
    public int nameIndexOf(NameRecord name) {
        // Matched by identity in the book's name list. A null name, no book or no match all give
        // 0, the same as the first name.
        if (name == null || book == null)
            return 0;
        for (int i = 0, n = book.getNameCount(); i < n; i++)
            if (book.getNameAt(i) == name)
                return i;
        return 0;
    }
}
