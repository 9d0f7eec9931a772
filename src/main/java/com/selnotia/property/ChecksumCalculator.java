/*
 * Computes a table-driven CRC: the static block builds one entry per top byte by shifting eight
 * times with the polynomial, and update folds in one byte per step. Callers pass the previous
 * result back in to extend the checksum over several buffers.
 */
package com.selnotia.property;

/**
 * The CRC of the cell format records that the checksum record after them carries: a CRC-32
 * with the polynomial 0x04C11DB7, most significant bit first, started at 0 and not inverted.
 */
public class ChecksumCalculator {
    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // The table index is a byte placed in the top eight bits, because this CRC works most
            // significant bit first.
            int value = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                value = (value & 0x80000000) != 0 ? value << 1 ^ 0x04C11DB7 : value << 1;
            }
            TABLE[i] = value;
        }
    }

    /** Continues the checksum crc over the first length bytes of data. */
    public int update(int crc, byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            // The top byte of the running CRC, combined with the data byte, picks the entry, and
            // the rest of the CRC shifts up by 8.
            crc = crc << 8 ^ TABLE[(crc >>> 24 ^ data[i] & 0xFF) & 0xFF];
        }
        return crc;
    }
}
