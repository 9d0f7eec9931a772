/*
 * Holds what a sheet drawing's shape container gives for one shape and turns it, on request, into
 * an object record and an anchor. getObject parses the raw object bytes anew on every call, using
 * the stored codec. getAnchor uses the client anchor when there is one, and the child anchor only
 * when there is not.
 */
package com.selnotia.drawing;

import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.FormulaCodec;


/**
 * An OfficeArt shape as the shape container of a sheet drawing describes it: its shape type and
 * flags, its property table (which it is), its anchor, and the object and text records that go with it.
 */
public class ShapeRecord extends com.selnotia.render.PropertyRecord {

    int shapeType;
    /** the shape id (spid) */
    int spid;
    int flags;
    /**
     * Nine values: a[0] holds flags (bit 0 is auto load, bit 1 is linked), and a[2], a[4], a[6]
     * and a[8] hold the offsets. The others go to the EmbeddedObject constructor in the order
     * a[3], a[1], a[7], a[5].
     */
    int[] clientAnchor;
    int[] childAnchor;
    /** the coordinates of a group's children (OfficeArtFSPGR), or null */
    int[] groupRect;
    byte[] object;
    Object[] text;
    /** reads the formulas of the object record, or null when they are not read */
    FormulaCodec codec;

    /** the OfficeArt shape type (MSOSPT) */
    public int getShapeType()
    {
        return shapeType;
    }

    /** the object record (OBJ) of the shape, or null when it has none */
    public ObjectRecord getObject()
    {
        return object == null ? null : new ObjectRecord(object, codec);
    }

    /** the anchor of the shape: its cells and offsets on the sheet, or its place in its group */
    public EmbeddedObject getAnchor()
    {
        int[] a = clientAnchor;
        if (a != null) {
            EmbeddedObject anchor = new EmbeddedObject(a[3], a[1], a[7], a[5]);
            anchor.firstColumnOffset = (short) a[2];
            anchor.firstRowOffset = (short) a[4];
            anchor.lastColumnOffset = (short) a[6];
            anchor.lastRowOffset = (short) a[8];
            anchor.autoLoad = (a[0] & 1) != 0;
            anchor.linked = (a[0] & 2) != 0;
            return anchor;
        }
        int[] c = childAnchor;
        if (c == null)
            return null;
        // c[0] and c[2] pack a column in steps of 1024, and c[1] and c[3] pack a row in steps of
        // 256. For example, c[0] = 2050 passes the quotient 2 and leaves 2 as firstColumnOffset.
        EmbeddedObject anchor = new EmbeddedObject(c[1] / 256, c[0] / 1024, c[3] / 256, c[2] / 1024);
        anchor.firstColumnOffset = (short) (c[0] % 1024);
        anchor.firstRowOffset = (short) (c[1] % 256);
        anchor.lastColumnOffset = (short) (c[2] % 1024);
        anchor.lastRowOffset = (short) (c[3] % 256);
        return anchor;
    }
}
