package com.selnotia.io;

import java.io.IOException;

/**
 * Gives back bytes already taken from a stream that cannot seek, then goes on with the stream;
 * it can seek back into those bytes as long as nothing past them has been read.
 */
public class PrefixedStream implements ReadableStream {

    private final byte[] prefix;
    private final int prefixLength;
    private final ReadableStream rest;
    private long position;
    private boolean restTouched;

    public PrefixedStream(byte[] prefix, int length, ReadableStream rest)
    {
        this.prefix = prefix.clone();
        this.prefixLength = Math.max(0, length);
        this.rest = rest;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if(len == 0)
            return 0;
        int n = 0;
        if(position < prefixLength)
        {
            n = (int)Math.min(len, prefixLength - position);
            System.arraycopy(prefix, (int)position, b, off, n);
            position += n;
        }
        if(n < len)
        {
            int k = rest.read(b, off + n, len - n);
            if(k > 0)
            {
                restTouched = true;
                position += k;
                n += k;
            }
        }
        return n == 0 ? -1 : n;
    }

    public boolean isSeekable()
    {
        return false;
    }

    public void seek(long pos) throws IOException
    {
        if(pos == position)
            return;
        if(restTouched || pos < 0 || pos > prefixLength)
            throw new IOException("stream is not seekable");
        position = pos;
    }

    public void closeStream() throws IOException
    {
        rest.closeStream();
    }
}
