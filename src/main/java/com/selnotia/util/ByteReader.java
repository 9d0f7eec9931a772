/*
 * Keeps one array and a read position; peek copies without moving, and read copies and then
 * advances by what was copied.
 */
package com.selnotia.util;

/**
 * Reads the bytes of an array from a position on.
 */
public class ByteReader {
    private final byte[] data;
    private int pos;

    public ByteReader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    /** the bytes left to read */
    public int remaining() {
        return data.length - pos;
    }

    /** the next count bytes (fewer at the end of the data), without moving on */
    public byte[] peek(int count) {
        // Clamps count to 0 and to the bytes left: with 3 left, peek(5) returns 3 bytes and
        // peek(-1) an empty array.
        int n = Math.max(0, Math.min(count, remaining()));
        byte[] out = new byte[n];
        System.arraycopy(data, pos, out, 0, n);
        return out;
    }

    /** the next count bytes (fewer at the end of the data); the position moves past them */
    public byte[] read(int count) {
        byte[] out = peek(count);
        pos += out.length;
        return out;
    }
}
