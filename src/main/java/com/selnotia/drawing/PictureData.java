/*
 * Wraps the bytes of a picture file with an EMF flag and a media-part name. Equality and hash
 * follow the bytes alone, so DrawingState keeps one instance per distinct file.
 */
package com.selnotia.drawing;

import java.util.Arrays;

/**
 * The file of a picture as the book's picture store keeps it: equal files are stored once, under
 * the name of the media part they are written to.
 */
public class PictureData {

    private byte[] data;
    private boolean emf;
    /** the name of the picture's media part (image1.png), given when the book is written */
    public String fileName;

    public PictureData(byte[] data)
    {
        // Without an explicit flag, the data counts as EMF when PictureObject.blipTypeOf
        // recognizes it as type 2.
        this(data, data != null && PictureObject.blipTypeOf(data) == 2);
    }

    public PictureData(byte[] data, boolean emf)
    {
        this.data = data;
        this.emf = emf;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public boolean isEmf()
    {
        return emf;
    }

    public void setEmf(boolean emf)
    {
        this.emf = emf;
    }

    @Override
    public boolean equals(Object other)
    {
        // Neither the emf flag nor fileName takes part, so an EMF and a non-EMF wrapper of the
        // same bytes are equal.
        return other instanceof PictureData && Arrays.equals(data, ((PictureData) other).data);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(data);
    }
}
