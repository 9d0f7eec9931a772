/*
 * One picture of a book's blip store: its data, its blip type and its MD5 uid. These come from the
 * data through digest when an item is made from bytes, or from the values a file entry gave.
 * getInstance, getRecordType and write produce a BLIP record, and applyTo puts one into a fill's
 * property table. refs counts the shapes showing the picture and is zeroed by refresh before a
 * recount. A pinned item has no data and only holds its place.
 */
package com.selnotia.render;

import com.selnotia.drawing.PictureObject;
import com.selnotia.image.BlipType;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;
import com.selnotia.util.Uid;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A picture file of a book's drawings as its blip store keeps it: the data, its blip type and
 * uid, and how many shapes refer to it. A pinned item only holds its place in the store, as an
 * entry whose picture is not in the file does; a new picture may take its place.
 */
public class ShapeItem extends IndexedObject {

    private byte[] data;
    private int kind;
    private Uid uid;
    private boolean pinned;
    private Uid extraUid;
    private String name;
    /**
     * The byte written between the uid and the data for bitmap kinds; 0xFF unless a file entry
     * gave another value.
     */
    private int tag = 0xFF;
    /** the number of shapes that show this picture */
    public int refs;

    public ShapeItem(byte[] data, boolean pinned) {
        this.data = data;
        this.pinned = pinned;
        digest();
    }

    /** an item of a picture file */
    public ShapeItem(com.selnotia.drawing.PictureData picture) {
        this(picture.getData(), false);
    }

    /** the kind of an entry of a blip store whose picture is not in the file */
    public static final BlipType EMPTY_TYPE = BlipTypes.ERROR;

    /**
     * an entry of a blip store as a file has it: the picture file, its blip type, name, usage and
     * reference count, the uid of the entry and of the blip (a second one when the blip names its
     * picture twice), and the tag byte a bitmap's blip has before its data
     */
    public ShapeItem(byte[] data, BlipType type, String name, short usage, int refs, Uid uid, Uid blipUid, boolean twoUids,
            com.selnotia.util.LockingContext context, char tag) {
        this.data = data;
        this.kind = type.code;
        this.name = name;
        this.refs = refs;
        // An entry with no picture becomes a pinned placeholder and keeps the entry's uid; with a
        // picture, the blip's uid is kept, and the entry's uid becomes the second uid only when
        // twoUids is set.
        this.pinned = data == null;
        this.uid = data == null ? uid : blipUid;
        this.extraUid = data != null && twoUids ? uid : null;
        this.tag = tag;
    }

    /** whether a picture of the type is a metafile, whose blip has no tag byte */
    public static boolean isMetafile(BlipType type) {
        return type.isMetafile();
    }

    /** the name of the picture in the blip store, or null */
    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    /** the blip type (MSOBLIPTYPE), 0 without data */
    public int getKind() {
        return kind;
    }

    /** the MD5 digest of the data that names the blip in the store, or null without data */
    public Uid getUid() {
        return uid;
    }

    /** the second uid of a blip that names its picture twice, or null */
    public Uid getExtraUid() {
        return extraUid;
    }

    public boolean hasExtraUid() {
        return extraUid != null;
    }

    /** the record type of a blip of the given blip type */
    public short getRecordType(int kind) {
        return (short) (0xF018 + kind);
    }

    /** the instance of a blip of the given blip type: odd when the blip has a second uid */
    public short getInstance(int kind) {
        int[] instances = {0x3D4, 0x216, 0x542, 0x46A, 0x6E0, 0x7A8};
        // Kinds outside 2 to 7 have no table entry and get instance 0.
        int instance = kind >= 2 && kind <= 7 ? instances[kind - 2] : 0;
        // The low bit marks a second uid, which PicturePaint.setPicture uses to skip 16 more
        // bytes.
        return (short) (hasExtraUid() ? instance | 1 : instance);
    }

    /** whether a blip of the picture ends with its data, without the tag byte that bitmaps have before it */
    public boolean isTerminated() {
        return kind >= 2 && kind <= 4;
    }

    /** writes the body of a blip of the given blip type: the uids, the tag byte of a bitmap and the data */
    public void write(int kind, java.nio.ByteBuffer buffer) {
        buffer.put(uid.bytes);
        if (hasExtraUid())
            buffer.put(extraUid.bytes);
        // Decides the tag byte by the kind passed in rather than the item's own, using the same 2
        // to 4 range as isTerminated.
        if (!(kind >= 2 && kind <= 4))
            buffer.put((byte) tag);
        buffer.put(data);
    }

    /**
     * Puts the picture into a fill's property table as its blip (property 390): the record header
     * (instance, type, length), then the body that write gives.
     */
    public void applyTo(PropertyRecord asr) {
        // With one 16-byte uid, a kind outside 2 to 4 and 1000 data bytes, size is 16 + 1 + 1000 =
        // 1017, and the property holds 1025 bytes with the header.
        int size = uid.bytes.length + (hasExtraUid() ? extraUid.bytes.length : 0) + (isTerminated() ? 0 : 1) + data.length;
        // Needs data and a uid, so the item must hold a picture when this is called.
        java.nio.ByteBuffer buffer = asr.allocate((short) 390, 8 + size);
        buffer.putShort((short) (getInstance(kind) << 4));
        buffer.putShort(getRecordType(kind));
        buffer.putInt(size);
        write(kind, buffer);
    }

    public boolean isPinned() {
        return pinned;
    }

    /** forgets the shapes that refer to the picture, before the drawings that show it count them again */
    public void refresh() {
        refs = 0;
    }

    /** takes the uid and blip type from the data again */
    private void digest() {
        // Without data the kind is 0 and the uid null, as for a cleared item.
        kind = data == null ? 0 : PictureObject.blipTypeOf(data);
        try {
            uid = data == null ? null : new Uid(MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            // MD5 is required of every Java platform, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /** drops the picture; the item keeps its place */
    @Override
    public void clear() {
        // Pinned stays as it was, and digest resets the kind and uid to match the missing data.
        data = null;
        digest();
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo) {
        // A blank item that copyFrom then fills from the original.
        return new ShapeItem(null, false);
    }

    @Override
    protected void copyFrom(Const other, CopyContext copyinfo) {
        ShapeItem from = (ShapeItem) other;
        // The data array and the uids are shared with the original, not copied.
        data = from.data;
        kind = from.kind;
        uid = from.uid;
        pinned = from.pinned;
        extraUid = from.extraUid;
        name = from.name;
        tag = from.tag;
        refs = from.refs;
    }

    /** equal items hold the same picture */
    @Override
    public boolean equals(Const other) {
        if (!(other instanceof ShapeItem))
            return false;
        ShapeItem item = (ShapeItem) other;
        // A pinned item, or one without data, equals no item, itself included; otherwise both the
        // uid and the bytes must match.
        return !pinned && !item.pinned && data != null && java.util.Objects.equals(uid, item.uid) && Arrays.equals(data, item.data);
    }

    @Override
    public boolean equals(Const other, CopyContext copyinfo) {
        return equals(other);
    }
}
