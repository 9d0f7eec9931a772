/*
 * Produces the RC4 key stream and XORs it into buffers. The only state is i, j and the 256-entry
 * permutation, so every call continues where the last one stopped. setKey must run before any
 * other call. clone duplicates the state so that a copy can run ahead independently.
 */
package com.selnotia.crypto;

/**
 * The RC4 key stream: setKey runs the key schedule, every byte encrypted, decrypted or skipped
 * moves the stream on by one.
 */
public class DefaultStreamCipher implements StreamCipher, Cloneable {
    private final int[] state = new int[256];
    private int i;
    private int j;

    public void setKey(byte[] key, int length) {
        for (int k = 0; k < 256; k++) {
            state[k] = k;
        }
        int m = 0;
        for (int k = 0; k < 256; k++) {
            // The key repeats every length bytes: with length 5, key byte k%5 is mixed into
            // position k.
            m = (m + state[k] + (key[k % length] & 0xFF)) & 0xFF;
            int t = state[k];
            state[k] = state[m];
            state[m] = t;
        }
        i = 0;
        j = 0;
    }

    private int next() {
        i = (i + 1) & 0xFF;
        j = (j + state[i]) & 0xFF;
        int t = state[i];
        state[i] = state[j];
        state[j] = t;
        return state[(state[i] + state[j]) & 0xFF];
    }

    public void advanceBytes(int count) {
        for (int k = 0; k < count; k++) {
            next();
        }
    }

    public void skipBytes(int count) {
        advanceBytes(count);
    }

    public void encryptData(byte[] buffer, int start, int end) {
        for (int k = start; k < end; k++) {
            // XOR with the key stream is its own inverse, which is why decryptData simply calls
            // this method.
            buffer[k] ^= (byte)next();
        }
    }

    public void decryptData(byte[] buffer, int start, int end) {
        encryptData(buffer, start, end);
    }

    public Object clone() {
        DefaultStreamCipher c = new DefaultStreamCipher();
        System.arraycopy(state, 0, c.state, 0, 256);
        c.i = i;
        c.j = j;
        return c;
    }
}
