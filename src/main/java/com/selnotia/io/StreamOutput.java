package com.selnotia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a book or sheet to an output stream.
 */
public class StreamOutput implements WritableStream {

    private final OutputStream out;

    public StreamOutput(OutputStream out)
    {
        this.out = out;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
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
