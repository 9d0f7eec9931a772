/*
 * Collects written bytes in a growing array with its own position and end, so seek can go back to
 * patch earlier bytes. close hands the written length to the target in one write.
 */
package com.selnotia.storage;

import java.io.IOException;
import java.util.Arrays;

/**
 * Gives a stream that only goes forward the random access a compound file needs: everything is
 * kept in memory and passed on when this stream is closed. The target itself stays open.
 */
public class BufferedDataStream implements DataStream {
    private final StreamSource target;
    private byte[] data = new byte[8192];
    private int length;
    private int position;
    private boolean closed;

    public BufferedDataStream(StreamSource target) {
        this.target = target;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }
        // Grows to at least double the size, or to exactly what the write needs when that is more.
        if (position + len > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, position + len));
        }
        System.arraycopy(b, off, data, position, len);
        position += len;
        // Writing after a seek back overwrites bytes and leaves the end where it was, unless the
        // write passes it.
        length = Math.max(length, position);
    }

    public long getPosition() {
        return position;
    }

    public void seek(long pos) throws IOException {
        // Only positions within the written data are allowed. The end itself is allowed, so
        // writing can continue there.
        if (pos < 0 || pos > length) {
            throw new IOException("seek outside the written data: " + pos);
        }
        position = (int)pos;
    }

    public boolean isSeekable() {
        return true;
    }

    public void close() throws IOException {
        // A second close writes nothing again.
        if (closed) {
            return;
        }
        closed = true;
        target.write(data, 0, length);
    }
}
