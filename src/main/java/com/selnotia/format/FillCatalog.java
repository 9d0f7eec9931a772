/*
 * Builds each of the 17 fixed two-colour patterns into an 8 by 8 PNG on first use and names it by
 * the MD5 digest of those bytes. It matches a blip read from a file back to a pattern, first by
 * the digest at the reader's position and then by comparing the decoded pixels. One static catalog
 * holds the entries, and every book's catalog shares that entries array, so each picture is built
 * once. Each catalog keeps its own list of registered pictures.
 */
package com.selnotia.format;

import com.selnotia.drawing.PictureData;
import com.selnotia.util.ByteReader;
import com.selnotia.util.FlagSet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The pattern fills of chart areas and cells (codes 2 to 18), each with the 8 by 8 two-colour
 * picture that a shape's pattern fill shows: a fill finds the picture of its pattern here, and the
 * pattern of a picture read from a file. A book's drawings keep a catalog of their own, which
 * remembers the pattern pictures the book's fills use so that they are stored with its pictures.
 */
public class FillCatalog {

    /** A flag of a fill; the keys of fills are numbered together. */
    public static class Key extends FlagSet.Key {
        /**
         * Shared by every FillCatalog.Key; nextId hands out 0, 1, 2 in turn under the class lock,
         * so no two keys get the same id.
         */
        private static int next;

        @Override
        public int nextId() {
            synchronized (Key.class) {
                return next++;
            }
        }
    }

    /** One pattern: its code and the rows of its picture, the top bit the leftmost pixel. */
    public static final class Entry {
        private final int code;
        private final byte[] rows;
        /**
         * Built lazily, together with uid, in getPicture; both stay null until then.
         */
        private byte[] picture;
        private byte[] uid;

        Entry(int code, int... rows) {
            this.code = code;
            this.rows = new byte[8];
            // Rows repeat in turn to fill eight, so an entry given two rows gets them four times;
            // at least one row is needed, since none would divide by zero.
            for (int i = 0; i < 8; i++)
                this.rows[i] = (byte) rows[i % rows.length];
        }

        /** the pattern code, as an area format keeps it */
        public int getCode() {
            return code;
        }

        /** whether the pixel at x, y shows the foreground colour */
        public boolean isSet(int x, int y) {
            // Masking with 7 tiles the pattern: x 9 reads the same bit as x 1 (mask 0x40), and y 8
            // reads row 0.
            return (rows[y & 7] & (0x80 >> (x & 7))) != 0;
        }

        /** the picture of the pattern as PNG data, black on white */
        public synchronized byte[] getPicture() {
            // Synchronized so that concurrent callers build the picture and its digest only once;
            // later calls return the same cached array, which callers must not change.
            if (picture == null) {
                BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_BINARY);
                for (int y = 0; y < 8; y++)
                    for (int x = 0; x < 8; x++)
                        image.setRGB(x, y, isSet(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "png", out);
                    // The digest is taken over these exact PNG bytes, so a picture of the same
                    // pattern that is encoded differently only matches through the pixel
                    // comparison.
                    uid = MessageDigest.getInstance("MD5").digest(out.toByteArray());
                } catch (IOException | NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                picture = out.toByteArray();
            }
            return picture;
        }

        /** the MD5 digest of the picture, which names it in a blip */
        public byte[] getUid() {
            // Called for its side effect, because uid is set only when the picture is built.
            getPicture();
            return uid;
        }
    }

    private static final FillCatalog patterns = new FillCatalog(new Entry[] {
            new Entry(2, 0xAA, 0x55),
            new Entry(3, 0xDD, 0x77),
            new Entry(4, 0x88, 0x22),
            new Entry(5, 0xFF, 0xFF, 0x00, 0x00),
            new Entry(6, 0xCC),
            new Entry(7, 0x33, 0x66, 0xCC, 0x99),
            new Entry(8, 0xCC, 0x66, 0x33, 0x99),
            new Entry(9, 0x99, 0x66, 0x66, 0x99),
            new Entry(10, 0x33, 0xFF, 0xCC, 0xFF),
            new Entry(11, 0xFF, 0x00, 0x00, 0x00),
            new Entry(12, 0x88),
            new Entry(13, 0x11, 0x22, 0x44, 0x88),
            new Entry(14, 0x88, 0x44, 0x22, 0x11),
            new Entry(15, 0xFF, 0x88, 0x88, 0x88),
            new Entry(16, 0x88, 0x55, 0x22, 0x55),
            new Entry(17, 0x88, 0x00, 0x22, 0x00),
            new Entry(18, 0x80, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00) });

    private final Entry[] entries;
    private final List<PictureData> registered = new ArrayList<PictureData>();

    private FillCatalog(Entry[] entries) {
        this.entries = entries;
    }

    /** a catalog of the pattern fills for the drawings of one book */
    public FillCatalog() {
        // Shares the static entries array, and with it their cached pictures, but starts an empty
        // registered list of its own.
        this(patterns.entries);
    }

    /** Keeps picture among the pictures the book stores, once. */
    public void register(PictureData picture) {
        // Duplicates are found by PictureData equality, so the list keeps the first of any equal
        // pictures, in registration order.
        if (!registered.contains(picture))
            registered.add(picture);
    }

    /** the pattern pictures registered, in the order they were */
    public List<PictureData> getRegistered() {
        // This is the live list, so whatever a caller adds or removes changes the catalog.
        return registered;
    }

    /** the catalog of the pattern fills */
    public static FillCatalog getPatterns() {
        return patterns;
    }

    /** the entries, in the order of their codes */
    public Entry[] entries() {
        // A shallow copy: the array itself can be changed freely, but its Entry objects are the
        // shared ones.
        return entries.clone();
    }

    /** the picture of entry i */
    public PictureData get(int i) {
        // Makes a new PictureData on each call around the entry's cached PNG; an i out of range
        // throws ArrayIndexOutOfBoundsException.
        return new PictureData(entries[i].getPicture());
    }

    /**
     * the entry whose picture a blip names: reader stands at the uid of the blip; -1 when no
     * pattern has that picture
     */
    public int indexOf(ByteReader reader) {
        // The first 16 bytes are compared with each entry's digest, which builds every entry's
        // picture on the first lookup; if no digest matches, the remaining bytes go to the pixel
        // comparison.
        byte[] uid = reader.peek(16);
        for (int i = 0; i < entries.length; i++)
            if (Arrays.equals(uid, entries[i].getUid()))
                return i;
        return indexOfPixels(reader.peek(reader.remaining()));
    }

    /**
     * the entry whose pattern a picture of another file shows: its dark pixels where the pattern
     * has the foreground; blip holds the uid, the tag byte and an 8 by 8 picture
     */
    private int indexOfPixels(byte[] blip) {
        BufferedImage image = null;
        // The uid and the tag take 17 bytes, so a blip no longer than that has no picture; an
        // unreadable or unknown image also ends as -1.
        if (blip.length > 17) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(blip, 17, blip.length - 17));
            } catch (IOException e) {
                image = null;
            }
        }
        if (image == null || image.getWidth() != 8 || image.getHeight() != 8)
            return -1;
        for (int i = 0; i < entries.length; i++) {
            boolean same = true;
            for (int y = 0; y < 8 && same; y++)
                for (int x = 0; x < 8 && same; x++) {
                    int rgb = image.getRGB(x, y);
                    // The sum of red, green and blue; a sum below 384, an average under 128,
                    // counts as foreground. Black (0) is set, while mid grey 0x80 (384) and white
                    // (765) are not. Alpha is ignored.
                    int light = ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
                    same = (light < 384) == entries[i].isSet(x, y);
                }
            // The first entry whose 64 pixels all agree wins; a picture that matches no entry
            // gives -1.
            if (same)
                return i;
        }
        return -1;
    }

    /**
     * the picture of the blip that reader stands at the uid of: the pattern's own, or, for a
     * picture that is no pattern, the data after the uid and the tag byte
     */
    public PictureData find(ByteReader reader) {
        int i = indexOf(reader);
        // A recognised pattern gives the catalog's own PNG, not the bytes found in the file.
        if (i >= 0)
            return get(i);
        ByteReader rest = new ByteReader(reader.peek(reader.remaining()), 17);
        return new PictureData(rest.read(rest.remaining()));
    }
}
