package com.selnotia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a book from an input stream, front to back.
 */
public class StreamInput implements ReadableStream {

    private final InputStream in;

    public StreamInput(InputStream in)
    {
        this.in = in;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // fills the request as far as the stream allows, so short reads only happen at the end
        int n = 0;
        while(n < len)
        {
            int k = in.read(b, off + n, len - n);
            if(k < 0)
                return n == 0 ? -1 : n;
            n += k;
        }
        return n;
    }

    public boolean isSeekable()
    {
        return false;
    }

    public void seek(long position) throws IOException
    {
        throw new IOException("stream is not seekable");
    }

    public void closeStream() throws IOException
    {
        in.close();
    }

    public void close() throws IOException
    {
        in.close();
    }
}
