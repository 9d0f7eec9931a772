/*
 * Implemented by DefaultStreamCipher, where decryptData equals encryptData and skipBytes equals
 * advanceBytes; clone gives an independent copy of the stream position.
 */
package com.selnotia.crypto;

/**
 * A key stream that encrypts and decrypts bytes in place, keeping its position between calls.
 * Ranges are given as a start offset and an exclusive end offset.
 */
public interface StreamCipher {
    void setKey(byte[] key, int length);

    void advanceBytes(int count);

    void skipBytes(int count);

    void encryptData(byte[] buffer, int start, int end);

    void decryptData(byte[] buffer, int start, int end);

    Object clone();
}
