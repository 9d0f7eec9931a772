package com.selnotia.io;

import java.io.IOException;
import java.util.Arrays;

/**
 * Holds everything written in memory so that it can be patched at any position, and passes it
 * on to an output without random access when its last reference is released.
 */
public class BufferedOutput implements SeekableOutput {
    private SeekableOutput target;
    private byte[] data = new byte[8192];
    private int length;
    private int position;
    private int references = 1;

    public BufferedOutput(SeekableOutput target) {
        this.target = target;
        target.acquire();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (position + len > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, position + len));
        }
        System.arraycopy(b, off, data, position, len);
        position += len;
        if (position > length) {
            length = position;
        }
    }

    /**
     * Passes nothing on yet, since bytes written may still be patched; the target is flushed
     * so that it holds everything given to it before.
     */
    public void flush() throws IOException {
        if (target != null) {
            target.flush();
        }
    }

    public long getPosition() {
        return position;
    }

    public void seek(long pos) throws IOException {
        if (pos < 0 || pos > length) {
            throw new IOException("seek outside the written data: " + pos);
        }
        position = (int)pos;
    }

    public boolean isRandomAccess() {
        return true;
    }

    public void acquire() {
        references++;
    }

    public void release() throws IOException {
        if (references > 0 && --references == 0 && target != null) {
            SeekableOutput t = target;
            target = null;
            t.write(data, 0, length);
            t.flush();
            t.release();
        }
    }
}
