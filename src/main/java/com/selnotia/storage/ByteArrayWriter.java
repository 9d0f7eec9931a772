/*
 * Appends little-endian values to a growing array. The position is always the number of bytes
 * written, and putInt rewrites four bytes already in place, so a caller can write a placeholder,
 * note getPosition, and patch it later.
 */
package com.selnotia.storage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds a little-endian byte array, with room to patch values at earlier positions.
 */
public class ByteArrayWriter {
    private byte[] data = new byte[512];
    private int length;

    private void ensure(int extra) {
        if (length + extra > data.length) {
            // Grows to double the size or to what is needed, whichever is more.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + extra));
        }
    }

    public int getPosition() {
        return length;
    }

    public void writeByte(int value) {
        ensure(1);
        data[length++] = (byte)value;
    }

    public void writeShort(int value) {
        ensure(2);
        data[length++] = (byte)value;
        data[length++] = (byte)(value >> 8);
    }

    public void writeInt(int value) {
        ensure(4);
        putInt(length, value);
        length += 4;
    }

    public void writeLong(long value) {
        // Low word first, keeping the order little-endian.
        writeInt((int)value);
        writeInt((int)(value >>> 32));
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToRawLongBits(value));
    }

    public void writeBytes(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, data, length, len);
        length += len;
    }

    /** Writes zero bytes up to the next multiple of four. */
    public void alignTo4() {
        // Example: at length 5, three zero bytes bring it to 8; at 8 nothing is written.
        while ((length & 3) != 0) {
            writeByte(0);
        }
    }

    /** Writes text as UTF-16LE characters. */
    public void writeChars(String text) {
        // No count and no terminator are added.
        byte[] b = text.getBytes(StandardCharsets.UTF_16LE);
        writeBytes(b, 0, b.length);
    }

    /**
     * Does not grow the array or move the end, so position plus 4 must lie within what was already
     * written.
     */
    public void putInt(int position, int value) {
        data[position] = (byte)value;
        data[position + 1] = (byte)(value >> 8);
        data[position + 2] = (byte)(value >> 16);
        data[position + 3] = (byte)(value >> 24);
    }

    public byte[] getBytes() {
        // Returns a new array cut to the written length.
        return Arrays.copyOf(data, length);
    }
}
