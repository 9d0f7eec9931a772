/*
 * Turns a fill's picture into a paint. setPicture takes the picture bytes from the fill's own blip
 * property, or else from the group's blip store by the fill's pib. It decodes them with ImageIO,
 * keeps the image and sets the paint colour to the per-channel average of its pixels. A failure at
 * any step leaves no image and colour 0.
 */
package com.selnotia.render;

import com.selnotia.drawing.BlipStore;
import com.selnotia.drawing.DrawingGroup;
import com.selnotia.format.FillPaint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * The paint of a fill that shows a picture: the picture of the fill's blip, or of the book's
 * picture store entry that the fill names. Drawn as a colour, it gives the average colour of the
 * picture.
 */
public class PicturePaint extends FillPaint {

    private BufferedImage image;

    /** Takes the picture of a fill's properties; the picture store of group serves a fill that names its entry. */
    public void setPicture(DrawingGroup group, PropertyRecord fill) {
        byte[] data = null;
        ByteBuffer blip = fill.getBuffer((short) 390);
        if (blip != null && blip.limit() > 24) {
            // Kind is the blip type, taken as the record type's offset from 0xF018; instance is
            // the upper twelve bits of the header's first short.
            int kind = (blip.getShort(2) & 0xFFFF) - 0xF018;
            int instance = (blip.getShort(0) & 0xFFFF) >> 4;
            // Skips the 8-byte record header, the 16-byte uid, a second uid when the instance is
            // odd, and a tag byte for kinds from 5 up; for a PNG blip written by
            // SerializerHelper.encodePicture, kind 6 and instance 0x6E0 give 8 + 16 + 0 + 1 = 25.
            int start = 8 + 16 + ((instance & 1) != 0 ? 16 : 0) + (kind >= 5 ? 1 : 0);
            data = new byte[Math.max(0, blip.limit() - start)];
            for (int i = 0; i < data.length; i++)
                data[i] = blip.get(start + i);
        } else if (group != null && fill.has((short) BlipStore.PROP_PIB)) {
            BlipStore store = BlipStore.collect(group);
            int pib = fill.getInt((short) BlipStore.PROP_PIB);
            data = store.getImage(pib);
        }
        image = null;
        if (data != null) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException e) {
                image = null;
            }
        }
        // Reached with absent or unreadable data, and also when ImageIO finds no reader for the
        // format, since read then returns null.
        if (image == null) {
            setColor(0);
            return;
        }
        long r = 0, g = 0, b = 0, a = 0;
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                a += argb >>> 24;
                r += (argb >> 16) & 0xFF;
                g += (argb >> 8) & 0xFF;
                b += argb & 0xFF;
            }
        // The sums are longs so a large image cannot overflow them, and the floor of 1 keeps a
        // zero-size image from dividing by zero; for a 2 by 1 image of opaque black and opaque
        // white, alpha averages 255 and each colour 255 / 2 = 127.
        long n = Math.max(1L, (long) w * h);
        setColor((int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n));
    }

    /** the picture, null when the fill had none that could be read */
    public BufferedImage getImage() {
        return image;
    }
}
