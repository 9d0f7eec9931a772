/*
 * Builds one section of a property set stream in memory and serializes it. Values are kept in id
 * order and names for the dictionary in a second map. writeTo fills placeholders, then patches the
 * id and offset table and the section size once each value is written. PropertySet writes the
 * section's format id into its header and calls writeTo.
 */
package com.selnotia.property;

import com.selnotia.storage.ByteArrayWriter;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * One section of a property set stream: a format id naming the set of properties, the values by
 * property id, and for user-defined properties the dictionary of their names. Values are written
 * as 32-bit integers, doubles, booleans, file times or UTF-16 strings (the section's code page is
 * 1200).
 */
public class PropertySection {
    public static final int CODEPAGE = 1;
    public static final int DICTIONARY = 0;

    private static final int VT_I2 = 2;
    private static final int VT_I4 = 3;
    private static final int VT_R8 = 5;
    private static final int VT_BOOL = 11;
    private static final int VT_LPSTR = 30;
    private static final int VT_FILETIME = 64;

    private byte[] formatId = new byte[16];
    private final TreeMap<Integer, Object> values = new TreeMap<>();
    private final TreeMap<Integer, String> names = new TreeMap<>();
    /** offset of the section in its stream once written, -1 before */
    int position;

    /**
     * A section starting with the values of initial that are keyed by property id; values keyed
     * by name are added by their owner when it populates the section.
     */
    public PropertySection(Map<?, ?> initial, int position) {
        if (initial != null) {
            for (Map.Entry<?, ?> e : initial.entrySet()) {
                // Only Integer keys with non-null values are taken; name-keyed entries are left to
                // the owner's populate.
                if (e.getKey() instanceof Integer && e.getValue() != null) {
                    values.put((Integer)e.getKey(), e.getValue());
                }
            }
        }
        this.position = position;
    }

    /** Sets the format id from its text form, e.g. F29F85E0-4FF9-1068-AB91-08002B27B3D9. */
    public void setFormatId(String guid) {
        // After the dashes are removed the text must have 32 hex digits; shorter text throws
        // StringIndexOutOfBoundsException and non-hex text NumberFormatException.
        String hex = guid.replace("-", "");
        byte[] b = new byte[16];
        // the first three groups are stored little-endian, the last two as they read
        long d1 = Long.parseLong(hex.substring(0, 8), 16);
        int d2 = Integer.parseInt(hex.substring(8, 12), 16);
        int d3 = Integer.parseInt(hex.substring(12, 16), 16);
        // The first group is parsed as a long because eight hex digits can exceed int, and it is
        // stored lowest byte first.
        for (int i = 0; i < 4; i++) {
            b[i] = (byte)(d1 >> (8 * i));
        }
        b[4] = (byte)d2;
        b[5] = (byte)(d2 >> 8);
        b[6] = (byte)d3;
        b[7] = (byte)(d3 >> 8);
        for (int i = 0; i < 8; i++) {
            // The last 16 digits become eight bytes in the order they appear.
            b[8 + i] = (byte)Integer.parseInt(hex.substring(16 + 2 * i, 18 + 2 * i), 16);
        }
        formatId = b;
    }

    public byte[] getFormatId() {
        return formatId;
    }

    public void put(int id, Object value) {
        if (value == null) {
            values.remove(id);
        } else {
            values.put(id, value);
        }
    }

    public Object get(int id) {
        return values.get(id);
    }

    /** Names the user-defined property id in the section's dictionary. */
    public void setName(int id, String name) {
        names.put(id, name);
    }

    public int size() {
        // The dictionary, when there is one, takes one table slot of its own.
        return values.size() + (names.isEmpty() ? 0 : 1);
    }

    /** Writes the section: its size, the id and offset table, then each value. */
    public void writeTo(ByteArrayWriter out) {
        int start = out.getPosition();
        position = start;
        // Adds the code page under id 1 when it is absent, so it is counted by size and written in
        // id order; this changes the section itself.
        values.putIfAbsent(CODEPAGE, Short.valueOf((short)1200));
        int count = size();
        // The size is a placeholder until the whole section is written.
        out.writeInt(0);
        out.writeInt(count);
        int table = out.getPosition();
        // Reserves an id and offset pair per entry; the pairs are filled in as each entry is
        // written.
        for (int i = 0; i < count; i++) {
            out.writeInt(0);
            out.writeInt(0);
        }
        int slot = 0;
        if (!names.isEmpty()) {
            // The dictionary always takes the first slot, ahead of the values.
            out.putInt(table, DICTIONARY);
            out.putInt(table + 4, out.getPosition() - start);
            slot++;
            out.writeInt(names.size());
            for (Map.Entry<Integer, String> e : names.entrySet()) {
                out.writeInt(e.getKey());
                // The length is in characters and includes the terminating zero written after the
                // name.
                out.writeInt(e.getValue().length() + 1);
                out.writeChars(e.getValue());
                out.writeShort(0);
                out.alignTo4();
            }
        }
        for (Map.Entry<Integer, Object> e : values.entrySet()) {
            // Value slots follow the dictionary in ascending id order, and each offset is relative
            // to the start of the section.
            out.putInt(table + 8 * slot, e.getKey());
            out.putInt(table + 8 * slot + 4, out.getPosition() - start);
            slot++;
            writeValue(out, e.getKey(), e.getValue());
            out.alignTo4();
        }
        // The section's size is patched in at its start, after the last value is aligned.
        out.putInt(start, out.getPosition() - start);
    }

    private static void writeValue(ByteArrayWriter out, int id, Object v) {
        // The code page is always written as a 2-byte integer, whatever type it was stored with.
        if (id == CODEPAGE || v instanceof Short) {
            out.writeInt(VT_I2);
            out.writeShort(((Number)v).shortValue());
        } else if (v instanceof Integer || v instanceof Long) {
            out.writeInt(VT_I4);
            out.writeInt(((Number)v).intValue());
        } else if (v instanceof Number) {
            out.writeInt(VT_R8);
            out.writeDouble(((Number)v).doubleValue());
        } else if (v instanceof Boolean) {
            out.writeInt(VT_BOOL);
            // True is written as -1, with all bits set, and false as 0.
            out.writeShort(((Boolean)v) ? -1 : 0);
        } else if (v instanceof Date) {
            // Date(0) is written as 11644473600000 × 10000 intervals of 100 ns.
            out.writeInt(VT_FILETIME);
            // 100-nanosecond intervals since 1601-01-01
            out.writeLong((((Date)v).getTime() + 11644473600000L) * 10000L);
        } else {
            // Any other value is written as its text in UTF-16LE with a zero terminator, and the
            // length counts bytes: "ab" gives 6.
            byte[] b = (v.toString() + "\0").getBytes(StandardCharsets.UTF_16LE);
            out.writeInt(VT_LPSTR);
            out.writeInt(b.length);
            out.writeBytes(b, 0, b.length);
        }
    }
}
