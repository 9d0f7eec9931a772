/*
 * Builds and parses the OfficeArt blip store of a book. On save, collect walks every registered
 * drawing's shape tree, files each picture's image through add and writes the 1-based index back
 * on the picture, then files the registered pattern pictures; write then emits the container with
 * one FBSE and its embedded blip per item, metafiles deflated. On load, read rebuilds the items in
 * file order, inflating metafiles and turning DIBs back into BMP files, so the indexes pictures
 * carry still match. All multi-byte values are little-endian.
 */
package com.selnotia.drawing;

import com.selnotia.render.ShapeItem;
import com.selnotia.render.ShapeList;
import com.selnotia.storage.ByteArrayWriter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The picture files of a book's drawings as OfficeArt keeps them: one blip store entry (FBSE with
 * its blip) for each distinct image, which picture shapes name by its 1-based index (property pib).
 */
public class BlipStore {

    /** the property of a picture shape that names its blip store entry */
    public static final int PROP_PIB = 0x104;

    /**
     * An item's position plus one is the index pictures store, so reordering items would break pib
     * values already written on pictures.
     */
    private final ShapeList items = new ShapeList();

    public int size()
    {
        return items.size();
    }

    /** the picture file of entry index (1-based), or null */
    public byte[] getImage(int index)
    {
        // Index 0 or one past the end gives null; index 1 reads item 0.
        return index >= 1 && index <= items.size() ? items.getItem(index - 1).getData() : null;
    }

    /** files image in the store (once for equal data) and returns its 1-based index */
    public int add(byte[] image)
    {
        // Each call raises the reference count of the item at the returned position, and write
        // stores that count in the entry, so filing the same picture twice counts two references.
        int index = items.indexOf(new ShapeItem(image, false));
        items.getItem(index).refs++;
        return index + 1;
    }

    /** files the image of every picture of group's drawings and tells each picture its index */
    public static BlipStore collect(DrawingGroup group)
    {
        BlipStore store = new BlipStore();
        for (int i = 0; i < group.getDrawingCount(); i++)
            store.collect(group.getDrawing(i).getRoot());
        // Patterns are filed after all drawings, so picture shapes get the low indexes and
        // patterns the ones after them.
        for (PictureData pattern : group.pictures.getRegistered())
            store.add(pattern.getData());
        return store;
    }

    private void collect(ShapeGroup group)
    {
        for (int i = 0; i < group.size(); i++) {
            Shape shape = group.get(i);
            // Groups are searched recursively; a picture without an image is skipped and keeps
            // whatever blipIndex it had.
            if (shape.isGroup())
                collect((ShapeGroup) shape);
            else if (shape instanceof PictureObject && ((PictureObject) shape).getImage() != null) {
                PictureObject picture = (PictureObject) shape;
                // The index is kept both on the picture and as its pib property, which the
                // serialized shape carries.
                picture.blipIndex = add(picture.getImage());
                picture.setProperty(PROP_PIB, picture.blipIndex);
            }
        }
    }

    /** writes the store as an OfficeArtBStoreContainer */
    public void write(ByteArrayWriter w)
    {
        // The header goes out with length 0 and is patched once the entries are written; its
        // instance holds the entry count and the low four bits the version 0xF.
        int start = w.getPosition();
        w.writeShort(items.size() << 4 | 0xF);
        w.writeShort(0xF001);
        w.writeInt(0);
        for (int i = 0; i < items.size(); i++)
            writeEntry(w, items.getItem(i));
        // The length counts everything after the 8-byte header, so two entries of 100 bytes each
        // give 200.
        w.putInt(start + 4, w.getPosition() - start - 8);
    }

    private static void writeEntry(ByteArrayWriter w, ShapeItem item)
    {
        byte[] image = item.getData();
        byte[] uid = item.getUid().bytes;
        int refs = item.refs;
        int type = item.getKind();
        // The blip is built first because the FBSE header needs its length.
        byte[] blip = blipRecord(type, image, uid);
        w.writeShort(type << 4 | 2);
        w.writeShort(0xF007);
        // The FBSE body is 36 bytes before the blip: two type bytes, 16 uid bytes, a 2-byte tag,
        // then size, reference count and offset of 4 bytes each, and four single bytes.
        w.writeInt(36 + blip.length);
        w.writeByte(type);
        // the Mac type: a picture kept as a metafile is PICT there, the others keep their type
        w.writeByte(type == 2 || type == 3 ? 4 : type);
        w.writeBytes(uid, 0, 16);
        w.writeShort(0xFF);
        w.writeInt(blip.length);
        w.writeInt(refs);
        w.writeInt(0);
        w.writeByte(0);
        // This zero is the name length that read takes from byte 41 of the record, so the blip
        // starts right after these four bytes.
        w.writeByte(0);
        w.writeByte(0);
        w.writeByte(0);
        w.writeBytes(blip, 0, blip.length);
    }

    /** the instance (with one uid) and record type of a blip of each blip type 2 to 7 */
    private static final int[][] BLIP_KINDS = {
            {0x3D4, 0xF01A}, {0x216, 0xF01B}, {0x542, 0xF01C}, {0x46A, 0xF01D}, {0x6E0, 0xF01E}, {0x7A8, 0xF01F}};

    private static byte[] blipRecord(int type, byte[] image, byte[] uid)
    {
        ByteArrayWriter w = new ByteArrayWriter();
        // Only types 2 to 7 have a row; any other type throws ArrayIndexOutOfBoundsException here.
        int[] kind = BLIP_KINDS[type - 2];
        // Instance in the high 12 bits, version 0 in the low 4.
        w.writeShort(kind[0] << 4);
        w.writeShort(kind[1]);
        // Placeholder length, patched at the end of this method.
        w.writeInt(0);
        w.writeBytes(uid, 0, 16);
        // Types 5 and up store the picture as is after one tag byte; lower types take a 34-byte
        // metafile header and deflated data.
        if (type >= 5) {
            w.writeByte(0xFF);
            // a DIB is kept without the file header of a BMP file
            int skip = type == 7 ? 14 : 0;
            w.writeBytes(image, skip, image.length - skip);
        } else {
            byte[] packed = deflate(image);
            int[] bounds = metafileBounds(type, image);
            // The uncompressed size, which read passes to inflate as a capacity hint.
            w.writeInt(image.length);
            for (int b = 0; b < 4; b++)
                w.writeInt(bounds[b]);
            // the size in EMUs: bounds of an EMF are in 1/100 mm, of a WMF in twips
            int unit = type == 2 ? 360 : 635;
            w.writeInt((bounds[2] - bounds[0]) * unit);
            w.writeInt((bounds[3] - bounds[1]) * unit);
            w.writeInt(packed.length);
            // This first byte is the compression byte read takes back; read inflates only when it
            // is 0.
            w.writeByte(0);
            w.writeByte(0xFE);
            w.writeBytes(packed, 0, packed.length);
        }
        byte[] out = w.getBytes();
        // Patches the record length little-endian, counting the bytes after the 8-byte header.
        int length = out.length - 8;
        out[4] = (byte) length;
        out[5] = (byte) (length >> 8);
        out[6] = (byte) (length >> 16);
        out[7] = (byte) (length >>> 24);
        return out;
    }

    /** left, top, right, bottom of a metafile: the frame of an EMF, the box of a placeable WMF */
    private static int[] metafileBounds(int type, byte[] image)
    {
        int[] b = new int[4];
        // Data too short or not matching keeps all bounds 0, which also makes the EMU size 0.
        if (type == 2 && image.length >= 40)
            for (int i = 0; i < 4; i++)
                b[i] = readInt(image, 24 + 4 * i);
        else if (type == 3 && image.length >= 22 && (image[0] & 0xFF) == 0xD7)
            for (int i = 0; i < 4; i++)
                b[i] = (short) readShort(image, 6 + 2 * i);
        return b;
    }

    private static byte[] deflate(byte[] data)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Loops until the deflater has written all its output, 4 KB at a time.
        while (!deflater.finished())
            out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    /**
     * reads an OfficeArtBStoreContainer whose records start at off and end before end; an entry
     * whose blip is not stored in it (kept in a delay stream) stays empty
     */
    public static BlipStore read(byte[] data, int off, int end)
    {
        BlipStore store = new BlipStore();
        int p = off;
        // Each pass handles one record and steps over its 8-byte header and its stated length.
        while (p + 8 <= end) {
            int recType = readShort(data, p + 2);
            int len = readInt(data, p + 4);
            byte[] image = null;
            // the blip follows the entry's name, whose length in bytes (cbName) ends the entry
            if (recType == 0xF007 && p + 44 <= end)
                image = readBlip(data, p + 44 + (data[p + 41] & 0xFF), Math.min(end, p + 8 + len));
            // an entry whose picture is not stored here keeps its place, so later entries keep their index
            ShapeItem item = new ShapeItem(image, image == null);
            // Read items start with one reference each, whatever the entry states.
            item.refs = 1;
            store.items.add((Object) item);
            p += 8 + len;
        }
        return store;
    }

    private static byte[] readBlip(byte[] data, int p, int end)
    {
        // Fewer than 8 bytes left means no blip header and no image.
        if (p + 8 > end)
            return null;
        int instance = readShort(data, p) >> 4;
        int recType = readShort(data, p + 2);
        int blipEnd = Math.min(end, p + 8 + readInt(data, p + 4));
        // Record types outside the blip range give no image.
        if (recType < 0xF018 || recType > 0xF117)
            return null;
        // an instance one above the one-uid kind has a second uid
        int uids = 16;
        // A record type missing from BLIP_KINDS keeps 16 uid bytes.
        for (int[] kind : BLIP_KINDS)
            if (kind[1] == recType && instance == (kind[0] | 1))
                uids = 32;
        int body = p + 8 + uids;
        // Record types from 0xF01D on are those blipRecord writes for types 5 to 7: one tag byte,
        // then the picture up to the record end.
        if (recType >= 0xF01D) {
            body++;
            if (body > blipEnd)
                return null;
            byte[] image = Arrays.copyOfRange(data, body, blipEnd);
            return recType == 0xF01F ? withBitmapHeader(image) : image;
        }
        // Metafile blips need their 34-byte header: size at 0, compressed size at 28, compression
        // byte at 32.
        if (body + 34 > blipEnd)
            return null;
        int size = readInt(data, body);
        int saved = readInt(data, body + 28);
        int compression = data[body + 32] & 0xFF;
        int from = body + 34;
        // The data is cut at the record end even when the stated compressed size is larger.
        int to = Math.min(blipEnd, from + saved);
        byte[] packed = Arrays.copyOfRange(data, from, to);
        // Compression byte 0 means deflated; any other value returns the bytes as stored.
        return compression == 0 ? inflate(packed, size) : packed;
    }

    private static byte[] inflate(byte[] packed, int size)
    {
        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        // The expected size only sizes the buffer; the output length is whatever inflates.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(size, 64));
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Stops when the inflater can make no progress, so truncated data returns what
                // inflated so far instead of looping.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                out.write(buf, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            // Corrupt deflate data makes the method return its input unchanged.
            return packed;
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** a BMP file of a DIB: the file header with the offset of the pixels after the palette */
    private static byte[] withBitmapHeader(byte[] dib)
    {
        // Missing fields fall back to header size 0, 24 bits per pixel and no palette.
        int headerSize = dib.length >= 4 ? readInt(dib, 0) : 0;
        int bits = dib.length >= 16 ? readShort(dib, 14) : 24;
        int colors = dib.length >= 36 && headerSize >= 36 ? readInt(dib, 32) : 0;
        // A bitmap of 8 bits or less with no colour count has a full palette: 8 bits gives 256
        // entries, so with a 40-byte header the pixels start at 14 + 40 + 1024 = 1078.
        if (colors == 0 && bits <= 8)
            colors = 1 << bits;
        int offset = 14 + headerSize + 4 * colors;
        // Bytes 6 to 9 of the file header stay 0.
        byte[] file = new byte[14 + dib.length];
        file[0] = 'B';
        file[1] = 'M';
        int total = file.length;
        for (int i = 0; i < 4; i++) {
            file[2 + i] = (byte) (total >> (8 * i));
            file[10 + i] = (byte) (offset >> (8 * i));
        }
        System.arraycopy(dib, 0, file, 14, dib.length);
        return file;
    }

    static int readShort(byte[] b, int p)
    {
        // Unsigned little-endian 16-bit read.
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
    }

    static int readInt(byte[] b, int p)
    {
        // Combines two 16-bit reads; a value with the top bit set comes out negative.
        return readShort(b, p) | readShort(b, p + 2) << 16;
    }
}
