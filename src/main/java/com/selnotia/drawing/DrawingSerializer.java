/*
 * Serializes drawings into OfficeArt byte records, one ByteBuffer per call. serializeDrawingGroup
 * writes the book-wide record, with one shape-id cluster per drawing id. serialize walks a
 * drawing's group tree depth first and gives every shape its spid as it is written. It calls the
 * DrawingCallback for anchors, client data and client text boxes, unless the drawing is written as
 * an extension. serializeSelection reads the spids that the last serialize pass assigned, so the
 * drawing must be serialized before its selection. Every container is opened with a zero length,
 * and that length is patched once its body is written.
 */
package com.selnotia.drawing;

import com.selnotia.storage.ByteArrayWriter;

import java.nio.ByteBuffer;

/**
 * Writes drawings as OfficeArt records: the drawing group of a book (OfficeArtDggContainer), the
 * drawing of a sheet (OfficeArtDgContainer with its shape containers) and a shape selection
 * (OfficeArtFDGSL). The host writes each shape's anchor and learns where its client data and
 * client text box end through its DrawingCallback.
 */
public class DrawingSerializer {

    /** shape ids are handed out in clusters of this many */
    static final int CLUSTER_SIZE = 1024;
    /**
     * Passed to the callback in each ObjectContext as the last row and column a client anchor can
     * address.
     */
    static final int MAX_ROW = 65535;
    static final int MAX_COLUMN = 255;

    private final DrawingCallback callback;
    /**
     * out, owner, nextSpid and clientRecords hold the state of one serialize pass: they are set at
     * its start, and out and owner are cleared at its end. Two passes on one instance must not
     * overlap.
     */
    private ByteArrayWriter out;
    private Object owner;
    private int nextSpid;
    private boolean clientRecords;

    public DrawingSerializer(DrawingCallback callback)
    {
        this.callback = callback;
    }

    /** the first shape id of a drawing: the ids of drawing n start at cluster n */
    static int firstShapeId(DrawingContainer drawing)
    {
        // Drawing id 3 gives 3 * 1024 = 3072. Ids 0 and 1 both give 1024, so cluster 0 is never a
        // drawing's first id.
        return Math.max(drawing.getDrawingId(), 1) * CLUSTER_SIZE;
    }

    /**
     * Makes a first pass over the drawings to size the cluster table and the saved totals, then
     * writes the container, the cluster record, the blip store and the two default records.
     */
    public ByteBuffer serializeDrawingGroup(DrawingGroup group) throws Exception
    {
        ByteArrayWriter w = new ByteArrayWriter();
        int drawings = group.getDrawingCount();
        int clusters = 0;
        for (int i = 0; i < drawings; i++)
            clusters = Math.max(clusters, group.getDrawing(i).getDrawingId());
        // cluster n holds the shape ids of drawing n; a cluster of no drawing stays empty
        int[] clusterDrawing = new int[clusters];
        int[] clusterUsed = new int[clusters];
        int maxSpid = 0;
        int savedShapes = 0;
        int savedDrawings = 0;
        for (int i = 0; i < drawings; i++) {
            DrawingContainer drawing = group.getDrawing(i);
            // Adds one to the counted shapes for the patriarch group itself, matching the count
            // that serialize writes.
            int used = drawing.getRoot().countShapes() + 1;
            int cluster = Math.max(drawing.getDrawingId(), 1) - 1;
            clusterDrawing[cluster] = drawing.getDrawingId();
            clusterUsed[cluster] = used;
            // An empty drawing still fills its cluster entry, but it is left out of the saved
            // shape and drawing totals.
            if (!drawing.isEmpty()) {
                savedShapes += used;
                savedDrawings++;
            }
            // A drawing with id 2 and 5 shapes uses 6 ids from 2048, so maxSpid becomes at least
            // 2054.
            maxSpid = Math.max(maxSpid, firstShapeId(drawing) + used);
        }
        int start = beginContainer(w, 0xF000);
        // The body is four ints followed by one pair of ints per cluster: 16 + 8 * clusters bytes.
        writeHeader(w, 0, 0, 0xF006, 16 + 8 * clusters);
        // Never below 1026, even when the group has no drawings.
        w.writeInt(Math.max(maxSpid, CLUSTER_SIZE + 2));
        w.writeInt(clusters + 1);
        w.writeInt(savedShapes);
        w.writeInt(savedDrawings);
        for (int i = 0; i < clusters; i++) {
            w.writeInt(clusterDrawing[i]);
            w.writeInt(clusterUsed[i]);
        }
        // The blip store record is written only when some drawing holds a picture.
        BlipStore blips = BlipStore.collect(group);
        if (blips.size() > 0)
            blips.write(w);
        // Instance 3 counts three properties, and each is a 2-byte id plus a 4-byte value, so the
        // body is 3 * 6 = 18 bytes.
        writeHeader(w, 3, 3, 0xF00B, 18);
        // fit text to shape, default fill colour, default line colour
        w.writeShort(0x00BF);
        w.writeInt(0x00080008);
        w.writeShort(0x0181);
        w.writeInt(0x08000041);
        w.writeShort(0x01C0);
        w.writeInt(0x08000040);
        // Four 4-byte values, so instance 4 and a 16-byte body.
        writeHeader(w, 0, 4, 0xF11E, 16);
        w.writeInt(0x0800000D);
        w.writeInt(0x0800000C);
        w.writeInt(0x08000017);
        w.writeInt(0x100000F7);
        endContainer(w, start);
        return ByteBuffer.wrap(w.getBytes());
    }

    public ByteBuffer serializeDrawing(DrawingContainer drawing, Object obj) throws Exception
    {
        return serialize(drawing, obj, true);
    }

    /**
     * a drawing whose shapes have no object of the host, such as the pictures of a header or
     * footer: no anchor, client data or client text box is written and the callback is not called
     */
    public ByteBuffer serializeExtension(DrawingContainer drawing, Object obj) throws Exception
    {
        return serialize(drawing, obj, false);
    }

    private ByteBuffer serialize(DrawingContainer drawing, Object obj, boolean clientRecords) throws Exception
    {
        // Chooses, for the whole pass, whether writeClientRecords runs and so whether the callback
        // is called at all.
        this.clientRecords = clientRecords;
        out = new ByteArrayWriter();
        owner = obj;
        ShapeGroup root = drawing.getRoot();
        int first = firstShapeId(drawing);
        // The root takes the first id, and every other shape gets the next id in the order
        // writeGroup reaches it, from first + 1 upward.
        nextSpid = first + 1;
        int start = beginContainer(out, 0xF002);
        // The header instance carries the drawing id (at least 1). The 8-byte body holds the shape
        // count and the last spid, both taken from root.countShapes().
        writeHeader(out, 0, Math.max(drawing.getDrawingId(), 1), 0xF008, 8);
        out.writeInt(root.countShapes() + 1);
        out.writeInt(first + root.countShapes());
        root.spid = first;
        writeGroup(root, true);
        endContainer(out, start);
        byte[] data = out.getBytes();
        // Drops the references so the writer and the host object are not kept past the pass.
        out = null;
        owner = null;
        return ByteBuffer.wrap(data);
    }

    /**
     * Writes one record: count, the kind, the focus spid (0 without a focus), then one spid per
     * selected shape. That is 12 + 4 * count bytes. The spids are those set by the last serialize
     * pass.
     */
    public ByteBuffer serializeSelection(ShapeSelection selection) throws Exception
    {
        ByteArrayWriter w = new ByteArrayWriter();
        int count = selection.size();
        writeHeader(w, 0, 0, 0xF119, 12 + 4 * count);
        w.writeInt(count);
        w.writeInt(selection.kind);
        Shape focus = selection.getFocus();
        w.writeInt(focus == null ? 0 : focus.spid);
        for (int i = 0; i < count; i++)
            w.writeInt(selection.get(i).spid);
        return ByteBuffer.wrap(w.getBytes());
    }

    private void writeGroup(ShapeGroup group, boolean patriarch) throws Exception
    {
        int start = beginContainer(out, 0xF003);
        int shape = beginContainer(out, 0xF004);
        // The 16-byte rectangle of the group's children; the patriarch writes four zeros.
        writeHeader(out, 1, 0, 0xF009, 16);
        // the children of a group are placed in sheet units: 1024 per column and 256 per row
        writeRect(patriarch ? null : group.getAnchor());
        writeHeader(out, 2, 0, 0xF00A, 8);
        out.writeInt(group.spid);
        // the patriarch is flagged fGroup and fPatriarch
        out.writeInt(patriarch ? 0x005 : group.getFlags() | (isChild(group) ? 2 : 0));
        // Only a nested group has an anchor and client records; the patriarch never does.
        if (!patriarch && clientRecords)
            writeClientRecords(group);
        // The group's own shape container closes before its children are written, so the children
        // sit beside it inside the outer group container.
        endContainer(out, shape);
        for (int i = 0; i < group.size(); i++) {
            Shape child = group.get(i);
            // The id is assigned before recursing, so a group always gets a lower spid than every
            // shape it holds.
            child.spid = nextSpid++;
            if (child.isGroup())
                writeGroup((ShapeGroup) child, false);
            else
                writeShape(child);
        }
        endContainer(out, start);
    }

    private void writeShape(Shape shape) throws Exception
    {
        int start = beginContainer(out, 0xF004);
        // The header instance carries the shape type.
        writeHeader(out, 2, shape.getShapeType(), 0xF00A, 8);
        out.writeInt(shape.spid);
        out.writeInt(shape.getFlags() | (isChild(shape) ? 2 : 0));
        int count = shape.getPropertyCount();
        if (count > 0) {
            int opt = out.getPosition();
            // Written with a zero length because the property byte count is known only after
            // writeProperties.
            writeHeader(out, 3, count, 0xF00B, 0);
            shape.writeProperties(out);
            // For a header at 200 and the writer at 248 after the properties, the patched length
            // is 248 - 200 - 8 = 40.
            out.putInt(opt + 4, out.getPosition() - opt - 8);
        }
        if (clientRecords)
            writeClientRecords(shape);
        endContainer(out, start);
    }

    /** the anchor and client data of a shape, and its client text box when it has text */
    private void writeClientRecords(Shape shape) throws Exception
    {
        // A shape in a nested group gets a fixed 16-byte rectangle relative to its group. Any
        // other anchored shape gets a client anchor written by the callback, with its length
        // patched afterwards. A shape without an anchor writes neither.
        if (isChild(shape) && shape.getAnchor() != null) {
            writeHeader(out, 0, 0, 0xF00F, 16);
            writeRect(shape.getAnchor());
        } else if (shape.getAnchor() != null) {
            int anchor = out.getPosition();
            writeHeader(out, 0, 0, 0xF010, 0);
            callback.writeClientAnchor(out, owner, shape.getAnchor(), new ObjectContext(shape, MAX_ROW, MAX_COLUMN));
            out.putInt(anchor + 4, out.getPosition() - anchor - 8);
        }
        // These headers keep a zero length, and the callback is called with the writer just past
        // each header.
        writeHeader(out, 0, 0, 0xF011, 0);
        callback.clientDataWritten(out, owner, shape);
        if (shape.hasText()) {
            writeHeader(out, 0, 0, 0xF00D, 0);
            callback.clientTextboxWritten(out, owner, shape);
        }
    }

    /** true for a shape in a group below the root, which is anchored in its group */
    private static boolean isChild(Shape shape)
    {
        // The root has no parent, and a shape directly in the root has a parent whose parent is
        // null, so only shapes at depth two or more count.
        return shape.parent != null && shape.parent.parent != null;
    }

    /** left, top, right, bottom of anchor in sheet units; zeros without an anchor */
    private void writeRect(ObjectData anchor)
    {
        if (anchor == null) {
            for (int i = 0; i < 4; i++)
                out.writeInt(0);
            return;
        }
        // Column 2 with offset 512 gives 2 * 1024 + 512 = 2560; row 3 with offset 128 gives 3 *
        // 256 + 128 = 896.
        out.writeInt(anchor.getFirstColumn() * 1024 + anchor.getFirstColumnOffset());
        out.writeInt(anchor.getFirstRow() * 256 + anchor.getFirstRowOffset());
        out.writeInt(anchor.getLastColumn() * 1024 + anchor.getLastColumnOffset());
        out.writeInt(anchor.getLastRow() * 256 + anchor.getLastRowOffset());
    }

    private static void writeHeader(ByteArrayWriter w, int version, int instance, int type, int length)
    {
        // Version 3 with instance 3 gives the first short 0x33; instance 202 with version 2 gives
        // 0xCA2.
        w.writeShort(instance << 4 | version);
        w.writeShort(type);
        w.writeInt(length);
    }

    private static int beginContainer(ByteArrayWriter w, int type)
    {
        int start = w.getPosition();
        // A container has version 0xF and starts with length zero until endContainer patches it.
        writeHeader(w, 0xF, 0, type, 0);
        return start;
    }

    private static void endContainer(ByteArrayWriter w, int start)
    {
        // The length counts the bytes after the 8-byte header. A container opened at 100 with the
        // writer now at 140 gets 32.
        w.putInt(start + 4, w.getPosition() - start - 8);
    }
}
