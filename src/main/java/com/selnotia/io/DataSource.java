package com.selnotia.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where a book came from: a file path, or an input stream that has no path.
 */
public final class DataSource {

    private final String path;
    private InputStream stream;
    private boolean seekable;

    private DataSource(String path, InputStream stream)
    {
        this.path = path;
        this.stream = stream;
    }

    public static DataSource of(String path)
    {
        return new DataSource(path, null);
    }

    public static DataSource of(File file)
    {
        return new DataSource(file.getPath(), null);
    }

    /**
     * the source of a book read from url: a file URL stands for its file, any other for its text
     */
    public static DataSource of(java.net.URL url)
    {
        return new DataSource("file".equals(url.getProtocol()) ? filePath(url) : url.toString(), null);
    }

    private static String filePath(java.net.URL url)
    {
        try
        {
            String p = url.toURI().getPath();
            if(p != null)
                return new File(p).getPath();
        }
        catch(java.net.URISyntaxException e)
        {
        }
        return new File(url.getPath()).getPath();
    }

    public static DataSource of(InputStream stream)
    {
        return new DataSource(null, stream);
    }

    /**
     * the path, or null for a stream
     */
    public String getPath()
    {
        return path;
    }

    /**
     * the file, or null for a stream
     */
    public File getFile()
    {
        return path != null ? new File(path) : null;
    }

    /**
     * the stream itself, or the file opened for reading
     */
    public InputStream getInputStream() throws IOException
    {
        if(stream != null)
            return stream;
        if(path == null)
            throw new IOException("no source");
        return new FileInputStream(path);
    }

    /**
     * the content held in memory: a stream is read to its end once and kept, a file is read
     */
    public ByteArrayInputStream getStream() throws IOException
    {
        if(!(stream instanceof ByteArrayInputStream))
        {
            InputStream in = getInputStream();
            byte[] data = in.readAllBytes();
            if(stream == null)
                in.close();
            stream = new ByteArrayInputStream(data);
        }
        return (ByteArrayInputStream)stream;
    }

    /**
     * a reader of the content from its start, apart from the stream getStream gives
     */
    public ReadableStream getDataStream() throws IOException
    {
        ByteArrayInputStream held = getStream();
        held.mark(0);
        byte[] data = held.readAllBytes();
        held.reset();
        return new StreamInput(new ByteArrayInputStream(data));
    }

    /**
     * whether the content can be read again from its start
     */
    public boolean isSeekable()
    {
        return seekable || path != null;
    }

    public void setSeekable(boolean seekable)
    {
        this.seekable = seekable;
    }

    /**
     * the source of the given one with the extension of its file name removed: "dir/data.xls"
     * gives "dir/data"; a stream has no path and fails
     */
    public DataSource baseOf(DataSource source)
    {
        String s = source.path;
        if(s == null)
            throw new IllegalArgumentException("no path");
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf(File.separatorChar));
        int dot = s.lastIndexOf('.');
        return of(dot > slash ? s.substring(0, dot) : s);
    }

    /**
     * the given source with a relative path taken from this source's directory
     */
    public DataSource resolve(DataSource source)
    {
        if(source.path == null || path == null)
            return source;
        File file = new File(source.path);
        if(file.isAbsolute())
            return source;
        File dir = new File(path).getAbsoluteFile().getParentFile();
        if(dir == null || source.path.startsWith(dir.getPath()))
            return source;
        return of(new File(dir, source.path));
    }

    @Override
    public String toString()
    {
        return path != null ? path : "stream";
    }
}
