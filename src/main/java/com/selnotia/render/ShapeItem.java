package com.selnotia.render;

import com.selnotia.drawing.PictureObject;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;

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
    private byte[] uid;
    private boolean pinned;
    /** the number of shapes that show this picture */
    public int refs;

    public ShapeItem(byte[] data, boolean pinned) {
        this.data = data;
        this.pinned = pinned;
        refresh();
    }

    public byte[] getData() {
        return data;
    }

    /** the blip type (MSOBLIPTYPE), 0 without data */
    public int getKind() {
        return kind;
    }

    /** the MD5 digest of the data that names the blip in the store, or null without data */
    public byte[] getUid() {
        return uid;
    }

    public boolean isPinned() {
        return pinned;
    }

    /** takes the uid and blip type from the data again */
    public void refresh() {
        kind = data == null ? 0 : PictureObject.blipTypeOf(data);
        try {
            uid = data == null ? null : MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** drops the picture; the item keeps its place */
    @Override
    public void clear() {
        data = null;
        refresh();
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo) {
        return new ShapeItem(null, false);
    }

    @Override
    protected void copyFrom(Const other, CopyContext copyinfo) {
        ShapeItem from = (ShapeItem) other;
        data = from.data;
        kind = from.kind;
        uid = from.uid;
        pinned = from.pinned;
        refs = from.refs;
    }

    /** equal items hold the same picture */
    @Override
    public boolean equals(Const other) {
        if (!(other instanceof ShapeItem))
            return false;
        ShapeItem item = (ShapeItem) other;
        return !pinned && !item.pinned && data != null && Arrays.equals(uid, item.uid) && Arrays.equals(data, item.data);
    }

    @Override
    public boolean equals(Const other, CopyContext copyinfo) {
        return equals(other);
    }
}
