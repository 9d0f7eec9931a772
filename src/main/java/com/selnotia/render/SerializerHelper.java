/*
 * encodePicture writes a complete OfficeArt property-table record for a picture fill. It holds an
 * 8-byte header, two 6-byte entries and, as the fillBlip's complex data, a BLIP record. The layout
 * is the one PropertyRecord.readProperties reads and PicturePaint.setPicture parses.
 */
package com.selnotia.render;

import com.selnotia.chart.ChartModel;
import com.selnotia.drawing.DrawingCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the OfficeArt records a chart writer needs besides the chart records, such as the fill
 * properties of an area filled with a picture.
 */
public class SerializerHelper {

    /** the writer the records are made for */
    private final DrawingCallback writer;

    public SerializerHelper(DrawingCallback writer)
    {
        this.writer = writer;
    }

    /**
     * The OfficeArt property table of a picture fill: fill type picture and the picture itself
     * as an OfficeArt BLIP record kept in the table. A PNG image is stored as PNG, anything else
     * as JPEG.
     */
    public ByteBuffer encodePicture(byte[] image, ChartModel chart) throws NoSuchAlgorithmException
    {
        // Checks the first four bytes against the PNG signature; anything else, even an array too
        // short to check, gets the JPEG instance and type.
        boolean png = image.length > 4 && (image[0] & 0xFF) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        int blipInstance = png ? 0x6E0 : 0x46A;
        int blipType = png ? 0xF01E : 0xF01D;
        // The image's MD5 digest becomes the blip's 16-byte uid.
        byte[] uid = MessageDigest.getInstance("MD5").digest(image);
        // For a 1000-byte image the blip body is 16 + 1 + 1000 = 1017, which is 1025 with its
        // header; the table is 12 + 1025 = 1037, and the buffer is 1045.
        int blipLength = 16 + 1 + image.length;
        int complexLength = 8 + blipLength;
        int propertyCount = 2;
        int optLength = propertyCount * 6 + complexLength;

        ByteBuffer out = ByteBuffer.allocate(8 + optLength).order(ByteOrder.LITTLE_ENDIAN);
        // Version 3 goes in the low four bits, with the property count in the instance bits above
        // them.
        out.putShort((short)(3 | propertyCount << 4));
        out.putShort((short)0xF00B);
        out.putInt(optLength);
        // fillType: picture
        out.putShort((short)0x0180);
        out.putInt(3);
        // fillBlip, its BLIP record following the property entries
        out.putShort((short)(0x0186 | 0x4000 | 0x8000));
        out.putInt(complexLength);
        out.putShort((short)(blipInstance << 4));
        out.putShort((short)blipType);
        out.putInt(blipLength);
        out.put(uid);
        out.put((byte)0xFF);
        out.put(image);
        // Leaves the buffer at position 0 with its limit at the end of the record.
        out.flip();
        return out;
    }
}
