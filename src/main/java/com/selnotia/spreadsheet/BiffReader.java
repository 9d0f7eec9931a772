/*
 * Walks a byte range of a book stream record by record. nextRecord copies each record's body into
 * data and resets pos, and the read methods consume data from pos, failing with an InvalidFile
 * error past the record's end. Styles caches the fonts that records refer to by index and resolves
 * number formats with a fallback. readFormula hands token bytes to the codec, readChart hands the
 * whole reader to a chart record parser, and readZoom and readWindow set zooms on the target's
 * default view.
 */
package com.selnotia.spreadsheet;

import com.selnotia.font.Font2;
import com.selnotia.format.FontFormat;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.FormulaCodec;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the records of a substream of a binary (BIFF8) book one after the other, such as the
 * records of a chart: the data of the record at hand with a read position in it, the fonts and
 * number formats of the book they refer to, and their formulas.
 */
public class BiffReader {

    /** The fonts and number formats of the book, by the indexes the records use. */
    public static class Styles {
        private final Workbook book;
        private final Map<Integer, String> formats;
        private final Map<Integer, FontFormat> fonts = new HashMap<Integer, FontFormat>();

        public Styles(Workbook book, Map<Integer, String> formats)
        {
            this.book = book;
            this.formats = formats;
        }

        /** The font of index <code>index</code> of the book, the same object for each index. */
        public FontFormat getFont(int index)
        {
            // Each index is built once and cached, so every record naming it shares one
            // FontFormat; a missing index takes the values of font 0 but is stored and marked with
            // the index asked for.
            FontFormat font = fonts.get(index);
            if (font == null) {
                Font2 f = book.getFont(index);
                if (f == null)
                    f = book.getFont(0);
                font = new FontFormat((com.selnotia.util.LockingContext)null, f.getFontName(), f.getHeight(), f.isBold(), f.isItalic());
                font.underline = f.isUnderline();
                font.strikeout = f.isStrikeout();
                font.shadow = f.isShadow();
                font.outline = f.isOutline();
                font.setLegacyNewIndex(index);
                fonts.put(index, font);
            }
            return font;
        }

        /**
         * The code of number format <code>index</code>; <code>fallback</code> (a format index)
         * when the book has none of that index, and null for it with <code>general</code>.
         */
        public String getFormat(int index, int fallback, boolean general)
        {
            // e.g. a missing index with a present fallback gives the fallback's code; with both
            // missing, general false gives "General" and general true gives null.
            String code = formats.get(index);
            if (code == null)
                code = formats.get(fallback);
            return code == null && !general ? "General" : code;
        }
    }

    /** The data of the record at hand; its bytes run from 0 to chunkEnd. */
    public byte[] data = new byte[256];
    /** the read position in data */
    public int pos;
    /** the length of the record at hand */
    public int chunkEnd;
    public int recordType = -1;
    /** the type of the record before the one at hand */
    public int lastType = -1;
    public final Styles styles;
    private final byte[] stream;
    /**
     * end bounds the range and nextRecord never reads past it; next is the offset of the header to
     * read next, advanced past each header and body.
     */
    private final int end;
    private int next;
    private final WorksheetImpl sheet;
    private final FormulaCodec codec;

    /**
     * @param stream the book's stream, whose records from <code>start</code> to <code>end</code> are read
     * @param sheet  the sheet the records belong to, whose formulas refer to it unless they name another
     */
    public BiffReader(byte[] stream, int start, int end, WorksheetImpl sheet, FormulaCodec codec, Styles styles)
    {
        this.stream = stream;
        this.next = start;
        this.end = end;
        this.sheet = sheet;
        this.codec = codec;
        this.styles = styles;
    }

    /** The offset in the stream of the record after the one at hand. */
    public int getNextOffset()
    {
        return next;
    }

    /** Moves to the next record; at the end of the stream an InvalidFile error is thrown. */
    public void nextRecord() throws InvalidArgumentException
    {
        // Fewer than 4 bytes left for the type and length ends the reading with a failure.
        if (next + 4 > end)
            fail();
        int type = getInt(stream, next, 2);
        // The length is clamped to what is left of the range, so a record cut off by end reads
        // short: next 100, end 110 and a length of 20 give 6.
        int length = Math.min(getInt(stream, next + 2, 2), end - next - 4);
        if (data.length < length)
            data = new byte[Math.max(length, data.length * 2)];
        System.arraycopy(stream, next + 4, data, 0, length);
        next += 4 + length;
        lastType = recordType;
        recordType = type;
        chunkEnd = length;
        pos = 0;
    }

    public static void fail() throws InvalidArgumentException
    {
        throw new InvalidArgumentException("InvalidFile");
    }

    /**
     * The palette index of a colour index of a chart record: a palette index stays; the system
     * and automatic colours become the automatic foreground (<code>defaultIndex</code> 0) or
     * background (1).
     */
    public static int colorIndex(int value, int defaultIndex)
    {
        value &= 0xFFFF;
        // Only the low 16 bits count; indexes 0 to 63 stay, and any other gives 64 for
        // defaultIndex 0 and 65 for any other defaultIndex, e.g. 0x7FFF with 1 gives 65.
        if (value < 64)
            return value;
        return defaultIndex == 0 ? 64 : 65;
    }

    /** The little-endian number of <code>size</code> bytes at <code>offset</code> of <code>buf</code>. */
    public int getInt(byte[] buf, int offset, int size)
    {
        int value = 0;
        // Builds from the highest byte down, so the bytes 0x34, 0x12 give 0x1234; with size 4 a
        // set top bit gives a negative int.
        for (int i = size; i-- > 0;)
            value = value << 8 | buf[offset + i] & 0xFF;
        return value;
    }

    public int remaining()
    {
        // Negative when skip has moved pos past the record's end.
        return chunkEnd - pos;
    }

    /** Fails when the record has fewer than <code>count</code> bytes left. */
    public void require(int count) throws InvalidArgumentException
    {
        // Checked against chunkEnd rather than the array size, so stale bytes past the record are
        // never read.
        if (pos + count > chunkEnd)
            fail();
    }

    public void skip(int count)
    {
        // No bounds check: a skip past the end shows only when the next read fails in require.
        pos += count;
    }

    public byte readByte() throws InvalidArgumentException
    {
        require(1);
        return data[pos++];
    }

    public int readUByte() throws InvalidArgumentException
    {
        return readByte() & 0xFF;
    }

    public short readShort() throws InvalidArgumentException
    {
        require(2);
        // The cast keeps the sign, so 0xFFFF gives -1; readUShort masks it back to 65535.
        short value = (short)getInt(data, pos, 2);
        pos += 2;
        return value;
    }

    public int readUShort() throws InvalidArgumentException
    {
        return readShort() & 0xFFFF;
    }

    public boolean readBool() throws InvalidArgumentException
    {
        return readShort() != 0;
    }

    public int readInt() throws InvalidArgumentException
    {
        require(4);
        int value = getInt(data, pos, 4);
        pos += 4;
        return value;
    }

    public double readDouble() throws InvalidArgumentException
    {
        require(8);
        // Both halves are masked to unsigned so that a negative low word does not spill ones into
        // the high word.
        long low = getInt(data, pos, 4) & 0xFFFFFFFFL;
        long high = getInt(data, pos + 4, 4) & 0xFFFFFFFFL;
        pos += 8;
        return Double.longBitsToDouble(high << 32 | low);
    }

    /** A string of <code>length</code> characters: an option byte (bit 0: two bytes a character) and the characters. */
    public String readChars(int length) throws InvalidArgumentException
    {
        return readUnicode(null, length).toString();
    }

    /** As readChars, appending the characters to <code>out</code> (a new buffer when null). */
    public CharBuffer readUnicode(CharBuffer out, int length) throws InvalidArgumentException
    {
        if (out == null)
            out = new CharBuffer();
        // A length of zero or less reads nothing, not even the option byte.
        if (length <= 0)
            return out;
        boolean wide = (readUByte() & 1) != 0;
        // The loop also stops at the record's end, so a string cut off by it comes out short
        // rather than failing; a wide character with one byte left still fails in readUShort.
        for (int i = 0; i < length && pos < chunkEnd; i++) {
            if (wide)
                out.append((char)readUShort());
            else
                out.append((char)readUByte());
        }
        return out;
    }

    /** A string with a two-byte character count. */
    public String readString() throws InvalidArgumentException
    {
        return readChars(readUShort());
    }

    /**
     * The formula of the <code>length</code> token bytes at <code>offset</code> of the record,
     * with <code>size</code> bytes of the record from there on; references without a sheet
     * refer to <code>target</code>, else to the sheet of the records. Null for no tokens.
     */
    public Formula readFormula(WorksheetImpl target, int row, int col, int offset, int length, int size, int flags)
        throws InvalidArgumentException
    {
        // pos first moves past the formula, to offset plus the larger of length and size but not
        // past the record's end, so the formula is skipped even when null is returned: offset 10,
        // length 5 and size 8 give 18.
        pos = Math.min(chunkEnd, offset + Math.max(length, size));
        if (length <= 0 || codec == null)
            return null;
        CellValue value = codec.parseTokens(data, offset, length, size, target != null ? target : sheet, row, col, flags);
        return value == null ? null : new Formula(value);
    }

    /**
     * Reads the records of a chart, from the one after its BOF to its EOF, into the chart of
     * <code>owner</code>; <code>sheetRecords</code> for the chart of a chart sheet, whose sheet
     * records (window, zoom, drawing) come with it.
     */
    public void readChart(ChartOwner owner, boolean sheetRecords) throws Exception
    {
        new ChartRecordParser(owner, this, sheetRecords).parseRecords();
    }

    /** Reads a SCL record: the zoom of the sheet as a fraction. */
    public void readZoom(WorksheetImpl target) throws InvalidArgumentException
    {
        int numerator = readUShort();
        int denominator = readUShort();
        // e.g. 3 over 4 sets 75; a zero term or a null target leaves the zoom alone, though the
        // record is still consumed.
        if (target != null && numerator > 0 && denominator > 0)
            target.getDefaultView().setZoom(numerator * 100 / denominator);
    }

    /** Reads a WINDOW2 record of a chart sheet: its zoom when the record gives one. */
    public void readWindow(WorksheetImpl target) throws InvalidArgumentException
    {
        int flags = readUShort();
        skip(8);
        // The zoom fields are read only when at least 4 bytes follow, so a short record sets
        // nothing.
        if (target != null && remaining() >= 4) {
            int zoom = readUShort();
            // bit 11: the page break preview is shown, its zoom is the one after the normal one
            int preview = readUShort();
            int shown = (flags & 0x800) != 0 ? preview : zoom;
            // A chosen zoom of 0 leaves the view's zoom unchanged.
            if (shown > 0)
                target.getDefaultView().setZoom(shown);
        }
    }
}
