/*
 * Presents one RandomAccessFile as a readable, writable and seekable stream, with reads, writes
 * and seeks all moving the file's single pointer. Opening it to write empties the file first;
 * finish syncs written bytes to the device, and closeStream or close releases it.
 */
package com.selnotia.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file read or written at any position.
 */
public class RandomFile implements ReadableStream, WritableStream, com.selnotia.storage.DataStream {

    private final RandomAccessFile file;

    private RandomFile(RandomAccessFile file)
    {
        this.file = file;
    }

    /**
     * mode "r" reads, "rw" writes; writing starts from an empty file
     */
    public static RandomFile open(File f, String mode) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(f, mode);
        // Any mode holding 'w' ("rw", "rws", "rwd") truncates, so none of the old content outlives
        // the new writes.
        if(mode.indexOf('w') >= 0)
            raf.setLength(0);
        return new RandomFile(raf);
    }

    public static RandomFile open(String path, String mode) throws IOException
    {
        return open(new File(path), mode);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = 0;
        // RandomAccessFile.read may return fewer bytes than asked, so this keeps reading; asking
        // 10 with 4 left returns 4, and the next call returns -1.
        while(n < len)
        {
            int k = file.read(b, off + n, len - n);
            if(k < 0)
                return n == 0 ? -1 : n;
            n += k;
        }
        return n;
    }

    public boolean isSeekable()
    {
        return true;
    }

    public void seek(long position) throws IOException
    {
        file.seek(position);
    }

    public long getPosition() throws IOException
    {
        return file.getFilePointer();
    }

    public long length() throws IOException
    {
        return file.length();
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        file.write(b, off, len);
    }

    public void finish() throws IOException
    {
        // Forces written bytes to the storage device without closing the file.
        file.getFD().sync();
    }

    public void closeStream() throws IOException
    {
        file.close();
    }

    public void close() throws IOException
    {
        file.close();
    }
}
