/*
 * A picture frame shape holding its image bytes, with a lazily made PictureData view of them and
 * the lock settings of a drawing-part picture. image and pictureData are kept in step:
 * setPictureData copies the data's bytes in, and setImage writes through to an existing
 * PictureData. blipTypeOf classifies the bytes by their leading signature for the blip store.
 */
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

    /** the picture's extension list of a drawing part, kept to be written back */
    public String extLst;
    private PictureData pictureData;
    private final Locks locks = new Locks();

    /** a picture of a drawing part, at the cells of anchor until its layout places it */
    public PictureObject(DrawingContainer drawing, com.selnotia.ss.ClientAnchor anchor)
    {
        this((ObjectData) null);
        // The anchor keeps only the from and to rows and columns of the ClientAnchor.
        setAnchor(new com.selnotia.ss.EmbeddedObject(anchor.getFromRow(), anchor.getFromColumn(), anchor.getToRow(), anchor.getToColumn()));
    }

    /** a new picture keeps its aspect ratio and is resized relative to its original size */
    public void initPicture()
    {
        // Locks start with relative resize on and aspect change allowed, so this switches the
        // aspect lock on.
        locks.setNoChangeAspect(true);
        locks.setPreferRelativeResize(true);
    }

    /** the picture's file as the book's picture store keeps it */
    public PictureData getPictureData()
    {
        // Made from the current image on first use. Later setImage calls update this same object.
        if (pictureData == null)
            pictureData = new PictureData(image);
        return pictureData;
    }

    public void setPictureData(PictureData pictureData)
    {
        this.pictureData = pictureData;
        // From here on, image is the data's own array.
        image = pictureData.getData();
    }

    /** sets the data of the picture file, in the picture store's entry too */
    public void setImageData(byte[] data)
    {
        setImage(data);
    }

    public Locks getLocks()
    {
        return locks;
    }

    /** what a user may change of the picture */
    public static class Locks
    {
        private boolean preferRelativeResize = true;
        private boolean noChangeAspect;

        public boolean isPreferRelativeResize()
        {
            return preferRelativeResize;
        }

        public void setPreferRelativeResize(boolean preferRelativeResize)
        {
            this.preferRelativeResize = preferRelativeResize;
        }

        public boolean isNoChangeAspect()
        {
            return noChangeAspect;
        }

        public void setNoChangeAspect(boolean noChangeAspect)
        {
            this.noChangeAspect = noChangeAspect;
        }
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
        if (pictureData != null)
            pictureData.setData(image);
    }

    /** a picture without its file is left out of a drawing part */
    @Override
    public boolean isSkipped()
    {
        // A picture without image bytes is skipped even when the shape itself is not.
        return super.isSkipped() || image == null;
    }

    /** the blip type (MSOBLIPTYPE) of the image: 2 EMF, 3 WMF, 4 PICT, 5 JPEG, 6 PNG, 7 DIB */
    public int getBlipType()
    {
        return blipTypeOf(image);
    }

    /** the blip type of picture file data, told by its first bytes; unknown data counts as PICT */
    public static int blipTypeOf(byte[] data)
    {
        // Data shorter than four bytes, including null, counts as PICT.
        if (data == null || data.length < 4)
            return 4;
        int b0 = data[0] & 0xFF, b1 = data[1] & 0xFF, b2 = data[2] & 0xFF, b3 = data[3] & 0xFF;
        // Checks the signatures in order: PNG, JPEG, BMP, EMF, then WMF. The bytes FF D8 FF E0
        // match JPEG and give 5.
        if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')
            return 6;
        if (b0 == 0xFF && b1 == 0xD8)
            return 5;
        if (b0 == 'B' && b1 == 'M')
            return 7;
        // EMF needs more than 44 bytes, a first int of 1 and the text " EMF" at bytes 40 to 43.
        if (b0 == 1 && b1 == 0 && b2 == 0 && b3 == 0 && data.length > 44 && data[40] == ' ' && data[41] == 'E' && data[42] == 'M' && data[43] == 'F')
            return 2;
        // Either of two WMF headers is accepted. Anything unmatched falls through to PICT.
        if ((b0 == 0xD7 && b1 == 0xCD && b2 == 0xC6 && b3 == 0x9A) || (b0 == 1 || b0 == 2) && b1 == 0 && b2 == 9 && b3 == 0)
            return 3;
        return 4;
    }
}
