/*
 * Keeps one stream's bytes in memory with a position and an end, serving reads, writes and seeks.
 * Changes are marked dirty and reach the owning CompoundStorage through commit, but only from
 * flushEntry, which flush, close and the last release call. acquire and release count the writers
 * sharing the stream, and close also removes it from the owner's list of open streams.
 */
package com.selnotia.storage;

import com.selnotia.io.SeekableOutput;

import java.io.IOException;
import java.util.Arrays;

/**
 * A stream of a compound storage, held in memory so that it can be read, written and patched at
 * any position; its content goes into the storage on flushEntry, on close, or when the last
 * writer holding it releases it.
 */
public class StorageStream implements SeekableOutput, StreamSource, com.selnotia.io.ReadableStream {
    private final CompoundStorage owner;
    private final String name;
    private final boolean writable;
    private byte[] data;
    private int length;
    private int position;
    private int references;
    private boolean dirty;
    private boolean closed;

    StorageStream(CompoundStorage owner, String name, byte[] content, boolean writable) {
        this.owner = owner;
        this.name = name;
        // Non-empty content is used as the buffer directly; empty content gets a fresh 4096-byte
        // buffer, so early writes need no growth.
        this.data = content.length > 0 ? content : new byte[4096];
        this.length = content.length;
        this.writable = writable;
        // A writable stream that starts empty is dirty at once, so it is stored even when nothing
        // is written to it.
        this.dirty = writable && content.length == 0;
    }

    public String getName() {
        return name;
    }

    public int length() {
        return length;
    }

    /** Reads up to len bytes from the current position; -1 at the end. */
    public int read(byte[] b, int off, int len) {
        if (position >= length) {
            return -1;
        }
        // Example: with length 10, position 8 and len 5, two bytes are copied and the position is
        // left at 10.
        int n = Math.min(len, length - position);
        System.arraycopy(data, position, b, off, n);
        position += n;
        return n;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (closed || !writable) {
            throw new IOException("stream " + name + " is not open for writing");
        }
        if (position + len > data.length) {
            // Grows to double the size or to what the write needs, whichever is more.
            data = Arrays.copyOf(data, Math.max(data.length * 2, position + len));
        }
        System.arraycopy(b, off, data, position, len);
        position += len;
        if (position > length) {
            length = position;
        }
        dirty = true;
    }

    /** Stores what was written so far in the storage. */
    public void flush() throws IOException {
        flushEntry();
    }

    public long getPosition() {
        return position;
    }

    public void seek(long pos) throws IOException {
        if (pos < 0 || pos > length) {
            throw new IOException("seek outside stream " + name + ": " + pos);
        }
        position = (int)pos;
    }

    public boolean isRandomAccess() {
        return true;
    }

    public boolean isSeekable() {
        return true;
    }

    public void acquire() {
        references++;
    }

    public void release() throws IOException {
        // A release with no matching acquire does nothing; the count reaching zero stores the
        // content.
        if (references > 0 && --references == 0) {
            flushEntry();
        }
    }

    /** Stores the content written so far in the storage under this stream's name. */
    public void flushEntry() throws IOException {
        if (writable && dirty) {
            // Replaces the whole entry with the first length bytes.
            owner.commit(name, data, length);
            dirty = false;
        }
    }

    public void closeStream() throws IOException {
        close();
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        flushEntry();
        closed = true;
        // Removed from the owner only after the flush, so the owner's close no longer reaches this
        // stream.
        owner.forget(this);
    }
}
