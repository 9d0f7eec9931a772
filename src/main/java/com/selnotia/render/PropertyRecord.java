/*
 * Keeps an OfficeArt property table in two sorted maps, keyed by the id with its top two flag bits
 * masked off. The simple map holds 32-bit values, and the complex map holds byte arrays handed out
 * as little-endian buffers. readProperties fills both maps from a table's bytes, while the getters
 * and setters work on single properties, strings as zero-terminated UTF-16LE. The Const methods
 * copy, compare and clear whole tables, and each copy clones the byte arrays.
 */
package com.selnotia.render;

import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * An OfficeArt property table (FOPT) of a shape or a fill: simple properties by their id, and
 * complex ones, whose data follows the table, as little-endian buffers. Ids are kept without their
 * blip and complex flags; a boolean property is kept under its own id.
 */
public class PropertyRecord implements Const {

    protected TreeMap<Integer, Integer> simple = new TreeMap<Integer, Integer>();
    protected TreeMap<Integer, byte[]> complex = new TreeMap<Integer, byte[]>();

    public PropertyRecord()
    {
    }

    private static int key(int id)
    {
        // Drops bits 0x4000 and 0x8000, so the flagged fillBlip id 0xC186 and the plain id 390
        // (0x186) reach the same entry.
        return id & 0x3FFF;
    }

    public boolean has(short id)
    {
        return simple.containsKey(key(id)) || complex.containsKey(key(id));
    }

    /** the value of a simple property, 0 when it is not set */
    public int getInt(short id)
    {
        Integer value = simple.get(key(id));
        // An unset property reads 0, the same as one set to 0; has tells the two apart.
        return value == null ? 0 : value;
    }

    public void setInt(short id, int value)
    {
        simple.put(key(id), value);
    }

    public void putInt(short id, int value)
    {
        setInt(id, value);
    }

    public boolean getBool(short id)
    {
        return getInt(id) != 0;
    }

    public void setFlag(short id, boolean value)
    {
        setInt(id, value ? 1 : 0);
    }

    public void putBool(short id, boolean value)
    {
        setFlag(id, value);
    }

    /** the data of a complex property as a little-endian buffer, or null when it is not set */
    public ByteBuffer getBuffer(short id)
    {
        byte[] data = complex.get(key(id));
        return data == null ? null : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** makes the data of a complex property size bytes of zeros and gives it as a buffer to fill */
    public ByteBuffer allocate(short id, int size)
    {
        // The zeros stay in the table, and bytes written through the returned buffer land in that
        // same array.
        byte[] data = new byte[size];
        complex.put(key(id), data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** sets the data of a complex property to the bytes of buffer up to its limit */
    public void setBuffer(short id, ByteBuffer buffer)
    {
        // Copies by absolute index from 0 to the limit, so the buffer's position is neither used
        // nor changed.
        byte[] data = new byte[buffer.limit()];
        for (int i = 0; i < data.length; i++)
            data[i] = buffer.get(i);
        complex.put(key(id), data);
    }

    /** the text of a string property (UTF-16 up to its terminating zero), or null when it is not set */
    public String getString(short id)
    {
        byte[] data = complex.get(key(id));
        if (data == null)
            return null;
        // Decodes all the bytes, then cuts the text at the first zero character; without one, the
        // whole text is returned.
        String text = new String(data, StandardCharsets.UTF_16LE);
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    /** sets a string property as UTF-16 text ending in a zero; null removes it */
    public void setString(short id, String text)
    {
        if (text == null)
            complex.remove(key(id));
        else
            complex.put(key(id), (text + '\0').getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * reads a property table of count properties (OfficeArtFOPTE: id and value) from data, then the
     * data of its complex properties in their order; store is the drawing store the table's blip
     * references name pictures of
     */
    public void readProperties(ByteBuffer data, Renderable store, int count)
    {
        data.order(ByteOrder.LITTLE_ENDIAN);
        // Complex data starts right after the entries, which take 6 bytes each: 2 for the id and 4
        // for the value; with the buffer at 0 and 3 entries it starts at 18.
        int complexData = data.position() + 6 * count;
        // Stops early when fewer than 6 bytes remain; the buffer is left after the last entry
        // read, not after the complex data.
        for (int i = 0; i < count && data.remaining() >= 6; i++) {
            int id = data.getShort() & 0xFFFF;
            int value = data.getInt();
            // For a complex entry the value is the length of its data, and the data of complex
            // entries follow one another in entry order.
            if ((id & 0x8000) != 0) {
                // The length is clamped to the bytes left after the complex data pointer, and a
                // negative value gives an empty array.
                int len = Math.max(0, Math.min(value, data.limit() - complexData));
                byte[] bytes = new byte[len];
                for (int j = 0; j < len; j++)
                    bytes[j] = data.get(complexData + j);
                complex.put(key(id), bytes);
                complexData += len;
            } else {
                simple.put(key(id), value);
            }
        }
    }

    /** the text of the string property id, as a comment of the object is kept, or null */
    public String getComment(short id)
    {
        return getString(id);
    }

    /** removes a property */
    public void remove(short id)
    {
        simple.remove(key(id));
        complex.remove(key(id));
    }

    /** takes over the properties other sets, keeping the others of this table */
    public void putAll(PropertyRecord other)
    {
        // Ids present in both tables take other's value, and byte arrays are cloned so that the
        // two tables never share one.
        simple.putAll(other.simple);
        for (Map.Entry<Integer, byte[]> e : other.complex.entrySet())
            complex.put(e.getKey(), e.getValue().clone());
    }

    /** takes over every property of other */
    public void copyFrom(PropertyRecord other)
    {
        // Replaces both maps, so properties that only this table had are gone.
        simple = new TreeMap<Integer, Integer>(other.simple);
        complex = new TreeMap<Integer, byte[]>();
        for (Map.Entry<Integer, byte[]> e : other.complex.entrySet())
            complex.put(e.getKey(), e.getValue().clone());
    }

    /** a table with the properties of this one */
    @Override
    public Const clone(CopyContext copyinfo)
    {
        PropertyRecord copy = new PropertyRecord();
        copy.copyFrom(this);
        return copy;
    }

    /** orders tables by their number of properties, then by their ids and values */
    @Override
    public int compare(Const other)
    {
        PropertyRecord o = (PropertyRecord) other;
        // A table with fewer properties sorts first; on equal counts, this table's simple ids are
        // walked in ascending order, and an id missing from other counts as greater.
        int c = Integer.compare(simple.size() + complex.size(), o.simple.size() + o.complex.size());
        if (c != 0)
            return c;
        for (Map.Entry<Integer, Integer> e : simple.entrySet()) {
            Integer value = o.simple.get(e.getKey());
            c = value == null ? 1 : Integer.compare(e.getValue(), value);
            if (c != 0)
                return c;
        }
        for (Map.Entry<Integer, byte[]> e : complex.entrySet()) {
            byte[] data = o.complex.get(e.getKey());
            // Arrays.compare orders the byte data lexicographically, treating bytes as signed.
            c = data == null ? 1 : Arrays.compare(e.getValue(), data);
            if (c != 0)
                return c;
        }
        return 0;
    }

    @Override
    public int compare(Const other, CollateInfo collateinfo)
    {
        return compare(other);
    }

    @Override
    public boolean equals(Const other)
    {
        // Two tables are equal only when their counts, ids and values all match.
        return other instanceof PropertyRecord && compare(other) == 0;
    }

    @Override
    public boolean equals(Const other, CopyContext copyinfo)
    {
        return equals(other);
    }

    @Override
    public boolean isEmpty()
    {
        return simple.isEmpty() && complex.isEmpty();
    }

    @Override
    public void dispose()
    {
        simple.clear();
        complex.clear();
    }
}
