/*
 * Checks DrawingSerializer by parsing its output with Apache POI's Escher record classes. A
 * drawing registered with a DrawingGroup is written as a drawing container, holding a group
 * container with the patriarch and one shape container per shape. The Host callback writes client
 * anchors and notes where the writer stands after each client data and text box record. The tests
 * cover shape id numbering per drawing, nested groups with child anchors, the drawing group's id
 * clusters, the selection record, header and footer drawings without client records, and anchors
 * clamped at the sheet's edge.
 */
package com.selnotia.drawing;

import com.selnotia.ss.EmbeddedObject;
import com.selnotia.storage.ByteArrayWriter;
import org.apache.poi.ddf.DefaultEscherRecordFactory;
import org.apache.poi.ddf.EscherChildAnchorRecord;
import org.apache.poi.ddf.EscherClientAnchorRecord;
import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherDgRecord;
import org.apache.poi.ddf.EscherDggRecord;
import org.apache.poi.ddf.EscherOptRecord;
import org.apache.poi.ddf.EscherProperty;
import org.apache.poi.ddf.EscherRecord;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.apache.poi.ddf.EscherSpRecord;
import org.apache.poi.ddf.EscherSpgrRecord;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DrawingSerializerTest {

    /** Writes anchors as the sheet writer does and records where object and text records go. */
    static class Host implements DrawingCallback {
        /**
         * Shapes in the order their client data was written, one for each object record the sheet
         * writer would add.
         */
        final List<Shape> objects = new ArrayList<Shape>();

        /**
         * Attaches the anchor to the context before reading it, so positions past the sheet's edge
         * are clamped first. Then writes a flags short, with autoLoad as bit 0 and linked as bit
         * 1, followed by each corner as a cell and its offset, in the order first column, first
         * row, last column, last row.
         */
        public void writeClientAnchor(ByteArrayWriter writer, Object obj, ObjectData anchor, ObjectContext context) {
            EmbeddedObject a = (EmbeddedObject) anchor;
            a.attach(context);
            writer.writeShort((a.autoLoad ? 1 : 0) | (a.linked ? 2 : 0));
            writer.writeShort(a.getFirstColumn());
            writer.writeShort(a.firstColumnOffset);
            writer.writeShort(a.getFirstRow());
            writer.writeShort(a.firstRowOffset);
            writer.writeShort(a.getLastColumn());
            writer.writeShort(a.lastColumnOffset);
            writer.writeShort(a.getLastRow());
            writer.writeShort(a.lastRowOffset);
        }

        public void clientDataWritten(ByteArrayWriter writer, Object obj, Shape shape) {
            // The position just after the client data record, where the object record of the shape
            // would go.
            shape.info.offset = writer.getPosition();
            objects.add(shape);
        }

        public void clientTextboxWritten(ByteArrayWriter writer, Object obj, Shape shape) {
            shape.text.offset = writer.getPosition();
        }
    }

    /**
     * Parses the whole buffer as one top-level record and checks that fillFields consumed every
     * byte, so the container lengths written by the serializer match their contents.
     */
    private static EscherContainerRecord parse(ByteBuffer data) {
        byte[] b = new byte[data.remaining()];
        data.get(b);
        DefaultEscherRecordFactory factory = new DefaultEscherRecordFactory();
        EscherRecord record = factory.createRecord(b, 0);
        assertEquals(b.length, record.fillFields(b, 0, factory), "container lengths cover the whole drawing");
        return (EscherContainerRecord) record;
    }

    /**
     * An Escher record header is eight bytes: two of version and instance, two of type and four of
     * length, so a record with no body has its type six bytes before its end, low byte first.
     */
    private static int recordType(byte[] b, int end) {
        // the header of an empty record ends at end: type is at end - 6
        return (b[end - 6] & 0xFF) | (b[end - 5] & 0xFF) << 8;
    }

    @Test
    void noteIsWrittenAsOfficeArtShapeWithPlacesForItsObjectAndText() throws Exception {
        DrawingGroup group = new DrawingGroup();
        DrawingContainer drawing = new DrawingContainer();
        group.register(drawing);
        NoteShape note = new NoteShape(4, 2, "ann", new EmbeddedObject(3, 3, 7, 5));
        drawing.addShape(note);
        Host host = new Host();

        ByteBuffer data = new DrawingSerializer(host).serializeDrawing(drawing, null);
        // The offsets recorded by Host are positions in the whole serialized drawing and are
        // checked against a copy of its backing array.
        byte[] bytes = data.array().clone();
        EscherContainerRecord dg = parse(data);

        assertEquals((short) 0xF002, dg.getRecordId());
        EscherDgRecord dgRecord = dg.getChildById(EscherDgRecord.RECORD_ID);
        // The first drawing registered gets drawing id 1, and drawing n numbers its shapes from n
        // * 1024: the patriarch takes 1024 and the note 1025, which makes two shapes with 1025 as
        // the last id.
        assertEquals(1, dgRecord.getDrawingGroupId());
        assertEquals(2, dgRecord.getNumShapes());
        assertEquals(1025, dgRecord.getLastMSOSPID());

        EscherContainerRecord spgr = dg.getChildContainers().get(0);
        EscherSpRecord patriarch = spgr.getChildContainers().get(0).getChildById(EscherSpRecord.RECORD_ID);
        assertEquals(1024, patriarch.getShapeId());
        assertEquals(EscherSpRecord.FLAG_GROUP | EscherSpRecord.FLAG_PATRIARCH, patriarch.getFlags());

        EscherContainerRecord sp = spgr.getChildContainers().get(1);
        EscherSpRecord fsp = sp.getChildById(EscherSpRecord.RECORD_ID);
        // The note's shape record is expected with type 202 and the next id, 1025, and flags
        // saying it has an anchor and a shape type.
        assertEquals(202, fsp.getShapeType());
        assertEquals(1025, fsp.getShapeId());
        assertEquals(EscherSpRecord.FLAG_HAVEANCHOR | EscherSpRecord.FLAG_HASSHAPETYPE, fsp.getFlags());
        EscherOptRecord opt = sp.getChildById(EscherOptRecord.RECORD_ID);
        EscherProperty hidden = opt.lookup(0x3BF);
        assertEquals(0x00020002, ((EscherSimpleProperty) hidden).getPropertyValue(), "a new note is hidden");
        EscherClientAnchorRecord anchor = sp.getChildById(EscherClientAnchorRecord.RECORD_ID);
        // EmbeddedObject takes first row, first column, last row and last column, so (3, 3, 7, 5)
        // gives column 3 row 3 to column 5 row 7.
        assertEquals(3, anchor.getCol1());
        assertEquals(3, anchor.getRow1());
        assertEquals(5, anchor.getCol2());
        assertEquals(7, anchor.getRow2());

        assertEquals(1, host.objects.size());
        // Each recorded position ends an empty client record, client data for the object and the
        // client text box for the text, and the text box is the last record of the drawing, so its
        // offset equals the length.
        assertEquals(0xF011, recordType(bytes, note.info.offset), "the object record follows the client data");
        assertEquals(0xF00D, recordType(bytes, note.text.offset), "the text record follows the client text box");
        assertEquals(bytes.length, note.text.offset);
    }

    @Test
    void shapesOfAGroupFollowTheGroupInShapeIdOrder() throws Exception {
        // Two drawings are registered, so the second gets drawing id 2 and shape ids from 2048.
        DrawingGroup group = new DrawingGroup();
        DrawingContainer first = new DrawingContainer();
        DrawingContainer drawing = new DrawingContainer();
        group.register(first);
        group.register(drawing);
        // A group spanning rows and columns 0 to 9 holds two text boxes, and a third text box
        // follows the group in the drawing.
        ShapeGroup shapes = new ShapeGroup(new EmbeddedObject(0, 0, 9, 9));
        shapes.add(new TextBoxShape(new EmbeddedObject(0, 0, 2, 2), null));
        shapes.add(new TextBoxShape(new EmbeddedObject(3, 3, 9, 9), null));
        drawing.addShape(shapes);
        Shape after = new TextBoxShape(new EmbeddedObject(10, 0, 12, 2), null);
        drawing.addShape(after);
        Host host = new Host();

        EscherContainerRecord dg = parse(new DrawingSerializer(host).serializeDrawing(drawing, null));

        EscherDgRecord dgRecord = dg.getChildById(EscherDgRecord.RECORD_ID);
        assertEquals(2, dgRecord.getDrawingGroupId());
        // Five shapes: the patriarch, the group at 2049, its children at 2050 and 2051, and the
        // later shape at 2052, which is the last id.
        assertEquals(5, dgRecord.getNumShapes());
        assertEquals(2048 + 4, dgRecord.getLastMSOSPID());
        EscherContainerRecord spgr = dg.getChildContainers().get(0);
        EscherContainerRecord nested = spgr.getChildContainers().get(1);
        assertEquals(EscherContainerRecord.SPGR_CONTAINER, nested.getRecordId());
        assertEquals(3, nested.getChildContainers().size(), "the group's own shape container and its two shapes");
        EscherSpgrRecord groupRect = nested.getChildContainers().get(0).getChildById(EscherSpgrRecord.RECORD_ID);
        // The group rectangle counts 1024 per column and 256 per row, so its far corner at column
        // 9, row 9 is 9216 by 2304, and the second child's start at column 3, row 3 becomes 3072,
        // 768.
        assertEquals(9 * 1024, groupRect.getRectX2());
        assertEquals(9 * 256, groupRect.getRectY2());
        EscherContainerRecord child = nested.getChildContainers().get(2);
        EscherSpRecord childSp = child.getChildById(EscherSpRecord.RECORD_ID);
        // A child is flagged as one and takes a child anchor in place of the client anchor that
        // top-level shapes get.
        assertEquals(EscherSpRecord.FLAG_CHILD, childSp.getFlags() & EscherSpRecord.FLAG_CHILD);
        assertNull(child.getChildById(EscherClientAnchorRecord.RECORD_ID), "a shape in a group is anchored in the group");
        EscherChildAnchorRecord childAnchor = child.getChildById(EscherChildAnchorRecord.RECORD_ID);
        assertEquals(3 * 1024, childAnchor.getDx1());
        assertEquals(3 * 256, childAnchor.getDy1());
        assertEquals(2048 + 1, shapes.getShapeId());
        assertEquals(2048 + 3, shapes.get(1).getShapeId());
        assertEquals(2048 + 4, after.getShapeId());
        // object ids count up in the order shapes are given to the drawing
        assertEquals(1, shapes.info.id);
        // The group takes object id 1, its shapes 2 and 3, and the later shape 4.
        assertEquals(3, shapes.get(1).info.id);
        assertEquals(4, after.info.id);
        assertEquals(4, host.objects.size(), "the group and each shape get an object record");
    }

    @Test
    void drawingGroupHasAClusterPerDrawingAndCountsOnlySavedDrawings() throws Exception {
        DrawingGroup group = new DrawingGroup();
        DrawingContainer withShapes = new DrawingContainer();
        DrawingContainer empty = new DrawingContainer();
        group.register(withShapes);
        group.register(empty);
        withShapes.addShape(new NoteShape(0, 0, "a", new EmbeddedObject(0, 1, 4, 3)));
        withShapes.addShape(new NoteShape(1, 0, "a", new EmbeddedObject(1, 1, 5, 3)));
        // The empty drawing is registered all the same; the group counts as not empty because one
        // of its drawings has shapes.
        assertFalse(group.isEmpty());

        EscherContainerRecord dgg = parse(new DrawingSerializer(new Host()).serializeDrawingGroup(group));

        EscherDggRecord record = dgg.getChildById(EscherDggRecord.RECORD_ID);
        // The first cluster belongs to drawing 1 and used three shape ids, its patriarch and two
        // notes, and the second to drawing 2; only the drawing with shapes counts as saved, with
        // its three shapes.
        assertEquals(3, record.getNumIdClusters());
        assertEquals(1, record.getFileIdClusters()[0].getDrawingGroupId());
        assertEquals(3, record.getFileIdClusters()[0].getNumShapeIdsUsed());
        assertEquals(2, record.getFileIdClusters()[1].getDrawingGroupId());
        assertEquals(3, record.getNumShapesSaved());
        assertEquals(1, record.getDrawingsSaved());
        assertEquals(2048 + 1, record.getShapeIdMax());
    }

    @Test
    void selectionListsTheSelectedShapeIdsAfterTheFocus() throws Exception {
        DrawingContainer drawing = new DrawingContainer();
        new DrawingGroup().register(drawing);
        Shape a = new TextBoxShape(new EmbeddedObject(0, 0, 1, 1), null);
        Shape b = new TextBoxShape(new EmbeddedObject(2, 2, 3, 3), null);
        drawing.addShape(a);
        drawing.addShape(b);
        DrawingSerializer serializer = new DrawingSerializer(new Host());
        // Serializing the drawing first gives a id 1025 and b id 1026, which the selection then
        // refers to.
        serializer.serializeDrawing(drawing, null);
        ShapeSelection selection = new ShapeSelection();
        selection.add(b);
        selection.add(a);

        ByteBuffer data = serializer.serializeSelection(selection);

        // An 8-byte header, 12 bytes of fields and one 4-byte id per selected shape: the body
        // length is 20, the count 2 sits at byte 8 and the focus at byte 16, then the ids follow
        // in the order added, b then a.
        assertEquals(8 + 12 + 8, data.remaining());
        data.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals((short) 0xF119, data.getShort(2));
        assertEquals(20, data.getInt(4));
        assertEquals(2, data.getInt(8));
        assertEquals(1025, data.getInt(16), "the shape selected last has the focus");
        assertEquals(1026, data.getInt(20));
        assertEquals(1025, data.getInt(24));
    }

    @Test
    void headerFooterDrawingHasNoClientRecordsAndNoObjects() throws Exception {
        DrawingContainer drawing = new DrawingContainer();
        new DrawingGroup().register(drawing);
        // A text box with no anchor, with property 0x0104 set to 1.
        TextBoxShape picture = new TextBoxShape(null, null);
        picture.setProperty(0x0104, 1);
        drawing.addShape(picture);
        Host host = new Host();

        // serializeExtension writes no client anchor and no client data, so Host is never called
        // for an object and the offset stays -1.
        EscherContainerRecord dg = parse(new DrawingSerializer(host).serializeExtension(drawing, null));

        EscherContainerRecord sp = dg.getChildContainers().get(0).getChildContainers().get(1);
        assertEquals(2, sp.getChildCount(), "shape and property records only");
        assertNull(sp.getChildById(EscherClientAnchorRecord.RECORD_ID));
        assertTrue(host.objects.isEmpty());
        assertEquals(-1, picture.info.offset);
    }

    @Test
    void anchorPastTheLastRowOrColumnIsMovedOntoTheEdge() {
        // The context allows rows up to 65535 and columns up to 255. First row 70000 becomes 65535
        // with offset 255, and last column 300 becomes 255 with its offset raised from 12 to 1023,
        // which puts both on the far edge. First column 3 is within range and is kept.
        EmbeddedObject anchor = new EmbeddedObject(70000, 3, 70010, 300);
        anchor.lastColumnOffset = 12;
        anchor.attach(new ObjectContext(null, 65535, 255));
        assertEquals(65535, anchor.getFirstRow());
        assertEquals(255, anchor.firstRowOffset);
        assertEquals(3, anchor.getFirstColumn());
        assertEquals(255, anchor.getLastColumn());
        assertEquals(1023, anchor.lastColumnOffset);
    }
}
