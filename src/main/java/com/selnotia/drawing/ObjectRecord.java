/*
 * Reads the bytes of an OBJ record. getData decodes the leading common-data subrecord. subrecord
 * walks the 4-byte-header chain to find one subrecord type, and formula or formulaAt hand its
 * formula tokens to the FormulaCodec for a given sheet. Nothing is parsed ahead of time: each call
 * rescans the bytes.
 */
package com.selnotia.drawing;

import com.selnotia.ss.CellValue;
import com.selnotia.ss.FormulaCodec;
import com.selnotia.ss.WorksheetImpl;

import java.util.Arrays;

/**
 * The object record (OBJ) of a drawing shape as read from the binary file format: its common
 * object data and the subrecords after it, with the formulas some of them hold.
 */
public class ObjectRecord {

    /** the subrecord of the link formula of a check box or option button */
    public static final int FT_CHECK_LINK = 0x14;
    /** the subrecord of the link formula of a spinner, scroll bar, list box or drop-down */
    public static final int FT_SCROLL_LINK = 0x0E;
    /** the subrecord of the scroll settings: value, minimum, maximum, increment, page */
    public static final int FT_SCROLL = 0x0C;
    /** the subrecord of the state of a check box or option button */
    public static final int FT_CHECK = 0x12;
    /** the subrecord of the list data, which runs to the end of the record */
    public static final int FT_LIST = 0x13;

    /** the common object data (ftCmo): object type, object id and flags */
    public static class Data {

        public final short type;
        public final int id;
        public final int flags;

        public Data(short type, int id, int flags)
        {
            this.type = type;
            this.id = id;
            this.flags = flags;
        }

        public boolean isLocked()
        {
            return (flags & 1) != 0;
        }

        public boolean isPrintable()
        {
            return (flags & 0x10) != 0;
        }

        public boolean isDisabled()
        {
            return (flags & 0x100) != 0;
        }
    }

    private final byte[] bytes;
    private final FormulaCodec codec;

    /** the record of bytes; codec reads its formulas, none are read without one */
    public ObjectRecord(byte[] bytes, FormulaCodec codec)
    {
        this.bytes = bytes;
        this.codec = codec;
    }

    /** the common object data, or null when the record does not start with it */
    public Data getData()
    {
        // Needs 10 bytes: a type 0x15 at 0, then the object type at 4, the id at 6 and the flags
        // at 8.
        if (bytes == null || bytes.length < 10 || BlipStore.readShort(bytes, 0) != 0x15)
            return null;
        return new Data((short) BlipStore.readShort(bytes, 4), BlipStore.readShort(bytes, 6), BlipStore.readShort(bytes, 8));
    }

    /** the data of the first subrecord ft, or null; the list data takes the rest of the record */
    public byte[] subrecord(int ft)
    {
        int p = 0;
        // Each subrecord is a 2-byte type and a 2-byte size followed by that many bytes. For a
        // first subrecord of size 18, the next one starts at 4 + 18 = 22.
        while (bytes != null && p + 4 <= bytes.length) {
            int type = BlipStore.readShort(bytes, p);
            int cb = BlipStore.readShort(bytes, p + 2);
            // Type 0 ends the chain, so no later subrecord is searched.
            if (type == 0)
                return null;
            if (type == ft)
                return Arrays.copyOfRange(bytes, p + 4, type == FT_LIST ? bytes.length : Math.min(bytes.length, p + 4 + cb));
            // The list's size field does not give its length, so nothing after the list can be
            // located.
            if (type == FT_LIST)
                return null;
            p += 4 + cb;
        }
        return null;
    }

    /** the formula of a subrecord that holds only one (a link or a macro), or null */
    public CellValue formula(int ft, WorksheetImpl sheet)
    {
        byte[] data = subrecord(ft);
        return data == null ? null : formulaAt(data, 0, sheet);
    }

    /**
     * the formula at offset of data (its length, the length of its tokens, four reserved bytes
     * and the tokens), or null when it is empty or no codec reads it
     */
    public CellValue formulaAt(byte[] data, int offset, WorksheetImpl sheet)
    {
        // Needs at least the 6 bytes before the tokens, a sheet and a codec.
        if (codec == null || sheet == null || offset + 6 > data.length)
            return null;
        // The token length is read from the first two bytes; the tokens start six bytes in.
        int cce = BlipStore.readShort(data, offset);
        // An empty formula, or tokens running past the data, gives null.
        if (cce == 0 || offset + 6 + cce > data.length)
            return null;
        // Also passes the number of bytes from the start of the tokens to the end of data.
        return codec.parseTokens(data, offset + 6, cce, data.length - offset - 6, sheet, 0, 0, 0x2000);
    }
}
