package com.selnotia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a book or sheet to an output stream.
 */
public class StreamOutput implements WritableStream, SeekableOutput {

    private final OutputStream out;
    private long written;
    private int references;

    public StreamOutput(OutputStream out)
    {
        this.out = out;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        written += len;
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public long getPosition()
    {
        return written;
    }

    /**
     * the stream only goes forward: any other position than the current one fails
     */
    public void seek(long position) throws IOException
    {
        if(position != written)
            throw new IOException("stream output cannot move to " + position);
    }

    public boolean isRandomAccess()
    {
        return false;
    }

    public boolean isSeekable()
    {
        return false;
    }

    /**
     * flushes but leaves the caller's stream open
     */
    public void close() throws IOException
    {
        out.flush();
    }

    public void acquire()
    {
        references++;
    }

    /**
     * the last release flushes; the caller's stream stays open
     */
    public void release() throws IOException
    {
        if(references > 0 && --references == 0)
            out.flush();
    }

    public void finish() throws IOException
    {
        out.flush();
    }

    /**
     * flushes but leaves the caller's stream open
     */
    public void closeStream() throws IOException
    {
        out.flush();
    }
}
