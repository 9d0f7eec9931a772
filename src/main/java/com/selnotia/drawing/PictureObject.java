package com.selnotia.drawing;

/**
 * A picture on a sheet: a picture frame shape (OBJ type 8) and the data of the picture file it
 * shows, which the book keeps in its blip store when written.
 */
public class PictureObject extends Shape {

    private byte[] image;
    /** the 1-based entry of the image in the book's blip store, given when the book is written */
    int blipIndex;

    public PictureObject(ObjectData anchor)
    {
        super(OBJ_PICTURE, 75, anchor);
    }

    /** the data of the picture file the frame shows (PNG, JPEG, BMP, EMF, WMF or PICT), or null */
    public byte[] getImage()
    {
        return image;
    }

    /** sets the picture file the frame shows */
    public void setImage(byte[] image)
    {
        this.image = image;
    }

    /** the blip type (MSOBLIPTYPE) of the image: 2 EMF, 3 WMF, 4 PICT, 5 JPEG, 6 PNG, 7 DIB */
    public int getBlipType()
    {
        return blipTypeOf(image);
    }

    /** the blip type of picture file data, told by its first bytes; unknown data counts as PICT */
    public static int blipTypeOf(byte[] data)
    {
        if (data == null || data.length < 4)
            return 4;
        int b0 = data[0] & 0xFF, b1 = data[1] & 0xFF, b2 = data[2] & 0xFF, b3 = data[3] & 0xFF;
        if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')
            return 6;
        if (b0 == 0xFF && b1 == 0xD8)
            return 5;
        if (b0 == 'B' && b1 == 'M')
            return 7;
        if (b0 == 1 && b1 == 0 && b2 == 0 && b3 == 0 && data.length > 44 && data[40] == ' ' && data[41] == 'E' && data[42] == 'M' && data[43] == 'F')
            return 2;
        if ((b0 == 0xD7 && b1 == 0xCD && b2 == 0xC6 && b3 == 0x9A) || (b0 == 1 || b0 == 2) && b1 == 0 && b2 == 9 && b3 == 0)
            return 3;
        return 4;
    }
}
