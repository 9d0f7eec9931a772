/*
 * Collects a sheet's drawing records as they arrive: drawing and selection bytes go into buffers,
 * object and text records are queued in order, notes are keyed by object id and charts are queued.
 * build then walks the OfficeArt tree, where every record has an 8-byte header of a
 * version/instance short, a type short and a length int. It goes through readDrawing, readGroup
 * and readShape, and pairs each shape's client data with the next queued object and each client
 * text with the next queued text. makeShape and apply turn a record into a shape, and place maps
 * child anchors to cells. readSelection runs last because it finds shapes by id.
 */
package com.selnotia.drawing;

import com.selnotia.format.ShapeStyle;
import com.selnotia.model.TextAlign;
import com.selnotia.model.TextContent;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.FormControl;
import com.selnotia.ss.FormulaCodec;
import com.selnotia.ss.SheetDrawing;
import com.selnotia.ss.TextInfo;
import com.selnotia.ss.TextProps;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.storage.ByteArrayWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the drawings of a book in the binary file format: the blip store of the drawing group,
 * and for each sheet its OfficeArt drawing with the object (OBJ), text (TXO) and note records that
 * go with its shapes. The records of a sheet are handed in as they come; build then makes the
 * shapes and adds them to the sheet's drawing.
 */
public class DrawingReader {

    /**
     * Replaced only by readGroup(byte[],int,int) and not reset by build, so one book-level store
     * serves the shapes of every sheet.
     */
    private BlipStore blips = new BlipStore();
    /**
     * Both grow until build parses and then replaces them, so a record split over continue records
     * is rejoined here.
     */
    private ByteArrayWriter drawing = new ByteArrayWriter();
    private ByteArrayWriter selection = new ByteArrayWriter();
    /** the shapes read, by their shape id */
    private final Map<Integer, Shape> shapes = new HashMap<Integer, Shape>();
    /**
     * Queued in arrival order and handed out by the cursors nextObject and nextText, so the n-th
     * client data record gets the n-th object record. Texts are {text, flags, rotation}.
     */
    private final List<byte[]> objects = new ArrayList<byte[]>();
    private final List<Object[]> texts = new ArrayList<Object[]>();
    /**
     * Values are {row, column, author}, found through the object id in a note shape's common data.
     */
    private final Map<Integer, Object[]> notes = new HashMap<Integer, Object[]>();
    private final List<ChartModel> charts = new ArrayList<ChartModel>();
    /**
     * Cursors into the queues. build resets them, so each build pairs its shapes from the start of
     * its own records.
     */
    private int nextChart;
    private FormulaCodec codec;
    private WorksheetImpl sheet;
    private int nextObject;
    private int nextText;

    /** reads the blip store out of the drawing group (OfficeArtDggContainer) of the book */
    public void readGroup(byte[] data, int off, int len)
    {
        int end = off + len;
        // Data too short for a header, or whose record type is not the expected container type,
        // leaves the blip store unchanged.
        if (len < 8 || BlipStore.readShort(data, off + 2) != 0xF000)
            return;
        // Scans the container's children, skipping each by 8 plus its length. Only the first
        // 0xF001 child is read, with its end clamped to the data.
        int p = off + 8;
        while (p + 8 <= end) {
            int type = BlipStore.readShort(data, p + 2);
            int size = BlipStore.readInt(data, p + 4);
            if (type == 0xF001) {
                blips = BlipStore.read(data, p + 8, Math.min(end, p + 8 + size));
                return;
            }
            p += 8 + size;
        }
    }

    /** adds the data of a drawing (or continue) record of the sheet */
    public void addDrawing(byte[] data, int off, int len)
    {
        drawing.writeBytes(data, off, len);
    }

    /** adds the data of a drawing selection record of the sheet (OfficeArtFDGSL: the shapes selected in its view) */
    public void addSelection(byte[] data, int off, int len)
    {
        selection.writeBytes(data, off, len);
    }

    /** adds the data of an object record, which goes with the next shape that has client data */
    public void addObject(byte[] data, int off, int len)
    {
        objects.add(Arrays.copyOfRange(data, off, off + len));
    }

    /**
     * adds a text object record and its text (a string in one or more continue records, each
     * starting with its own flag of one or two byte characters)
     */
    public void addText(byte[] data, int off, int len, List<byte[]> continues)
    {
        // Reads flags at 0, rotation at 2 and the character count at 10. A shorter record gives 0
        // for each, so a count of 0 yields empty text.
        int flags = len >= 2 ? BlipStore.readShort(data, off) : 0;
        int rotation = len >= 4 ? BlipStore.readShort(data, off + 2) : 0;
        int count = len >= 12 ? BlipStore.readShort(data, off + 10) : 0;
        StringBuilder text = new StringBuilder(count);
        // With count 3 and parts [0x00,'a','b'] and [0x01,'c',0x00], the first part gives "ab" one
        // byte a character and the wide second part gives "c" from two bytes. Reading stops once 3
        // characters are read or at an empty part.
        for (byte[] part : continues) {
            if (text.length() >= count || part.length == 0)
                break;
            boolean wide = (part[0] & 1) != 0;
            // For wide text, a character is read only when both of its bytes are in the part, so
            // an odd trailing byte is dropped.
            for (int p = 1; text.length() < count && p + (wide ? 1 : 0) < part.length; p += wide ? 2 : 1)
                text.append(wide ? (char) BlipStore.readShort(part, p) : (char) (part[p] & 0xFF));
        }
        texts.add(new Object[] {text.toString(), flags, rotation});
    }

    /** adds the note record of a comment shown by the note shape whose object id is objectId */
    public void addNote(int row, int column, int objectId, String author)
    {
        notes.put(objectId, new Object[] {row, column, author});
    }

    /** adds a chart read from its substream, which the next chart object of the drawing shows */
    public void addChart(ChartModel chart)
    {
        charts.add(chart);
    }

    /** reads the formulas of the object records, such as the cells form controls are linked to */
    public void setCodec(FormulaCodec codec)
    {
        this.codec = codec;
    }

    /** whether drawing records were added since the last build */
    public boolean hasDrawing()
    {
        return drawing.getPosition() > 0;
    }

    /**
     * makes the shapes of the records added and adds them to target; then forgets the records (only
     * that, when target is null)
     */
    public void build(DrawingContainer target)
    {
        // A null target yields empty data, so nothing is parsed, and a null sheet skips the
        // selection. Only the reset below takes effect.
        byte[] data = target == null ? new byte[0] : drawing.getBytes();
        sheet = target instanceof SheetDrawing ? ((SheetDrawing) target).getSheet() : null;
        nextObject = 0;
        nextText = 0;
        nextChart = 0;
        int p = 0;
        // Only top-level 0xF002 bodies are read. Each length is clamped to the data, so an
        // overlong length ends the walk.
        while (p + 8 <= data.length) {
            int type = BlipStore.readShort(data, p + 2);
            int end = Math.min(data.length, p + 8 + BlipStore.readInt(data, p + 4));
            if (type == 0xF002)
                readDrawing(data, p + 8, end, target);
            p = end;
        }
        // Must run after the shapes are read and before shapes is cleared, since it looks shapes
        // up by id.
        if (sheet != null)
            readSelection(selection.getBytes());
        // Fresh buffers and empty queues let the next sheet start clean. The blip store is kept.
        drawing = new ByteArrayWriter();
        selection = new ByteArrayWriter();
        shapes.clear();
        objects.clear();
        texts.clear();
        notes.clear();
        charts.clear();
    }

    /** selects the shapes of a selection record in the sheet's view: count, kind, the focus and the shapes, by shape id */
    private void readSelection(byte[] data)
    {
        // Layout: count at 8, kind at 12, focus id at 16, then shape ids from 20, four bytes each.
        // A shorter record or another record type selects nothing.
        if (data.length < 20 || BlipStore.readShort(data, 2) != 0xF119)
            return;
        int count = BlipStore.readInt(data, 8);
        ShapeSelection selected = sheet.getView(sheet.getBook().getSelection()).getActiveSelection().getShapeSelection();
        // Bounded by both count and data length, so a count larger than the ids present stops at
        // the data end. Ids not among the read shapes are skipped.
        for (int i = 0, p = 20; i < count && p + 4 <= data.length; i++, p += 4) {
            Shape shape = shapes.get(BlipStore.readInt(data, p));
            if (shape != null)
                selected.add(shape);
        }
        // The focus shape is added after the listed shapes.
        Shape focus = shapes.get(BlipStore.readInt(data, 16));
        if (focus != null)
            selected.add(focus);
        selected.kind = BlipStore.readInt(data, 12);
    }

    private void readDrawing(byte[] data, int p, int end, DrawingContainer target)
    {
        // Only group containers (0xF003) are read at this level, each as a patriarch whose first
        // shape makes no ShapeGroup and whose shapes go to the top level.
        while (p + 8 <= end) {
            int type = BlipStore.readShort(data, p + 2);
            int next = Math.min(end, p + 8 + BlipStore.readInt(data, p + 4));
            if (type == 0xF003)
                readGroup(data, p + 8, next, target, null, true);
            p = next;
        }
    }

    /** the shapes of a group container; its first shape container describes the group itself */
    private void readGroup(byte[] data, int p, int end, DrawingContainer target, ShapeGroup parent, boolean patriarch)
    {
        // group stays null for the patriarch. first marks the leading shape container, the one
        // describing the group itself.
        ShapeGroup group = null;
        boolean first = true;
        while (p + 8 <= end) {
            int type = BlipStore.readShort(data, p + 2);
            int next = Math.min(end, p + 8 + BlipStore.readInt(data, p + 4));
            if (type == 0xF004) {
                ShapeRecord record = readShape(data, p + 8, next);
                if (first) {
                    // For a nested group, the ShapeGroup is registered under its shape id and
                    // added to target before its children, so they can name it as parent. For the
                    // patriarch the record is read only to advance the object and text cursors.
                    if (!patriarch) {
                        group = new ShapeGroup(anchorOf(record));
                        apply(group, record);
                        place(group, record, parent);
                        shapes.put(record.spid, group);
                        if (record.groupRect != null) {
                            int[] g = record.groupRect;
                            group.setBounds(new ShapeStyle(g[0], g[1], g[2], g[3]));
                        }
                        target.addShape(group, parent);
                    }
                } else {
                    // makeShape returns null for records without common object data, and such
                    // shapes are neither registered nor added.
                    Shape shape = makeShape(record);
                    if (shape != null) {
                        place(shape, record, patriarch ? null : group);
                        shapes.put(record.spid, shape);
                        target.addShape(shape, patriarch ? null : group);
                    }
                }
                first = false;
            } else if (type == 0xF003) {
                // A nested group container recurses with this group as parent, or null at the top
                // level, and is never a patriarch.
                readGroup(data, p + 8, next, target, patriarch ? null : group, false);
            }
            p = next;
        }
    }

    private ShapeRecord readShape(byte[] data, int p, int end)
    {
        // Carries the codec from setCodec so the properties can read formulas.
        ShapeRecord record = new ShapeRecord();
        record.codec = codec;
        while (p + 8 <= end) {
            int verInst = BlipStore.readShort(data, p);
            int type = BlipStore.readShort(data, p + 2);
            int body = p + 8;
            int next = Math.min(end, body + BlipStore.readInt(data, p + 4));
            switch (type) {
                case 0xF00A:
                    // Here the instance bits (verInst >> 4) hold the shape type. The id and flags
                    // need 8 body bytes, otherwise they keep their defaults.
                    record.shapeType = verInst >> 4;
                    if (body + 8 <= next) {
                        record.spid = BlipStore.readInt(data, body);
                        record.flags = BlipStore.readInt(data, body + 4);
                    }
                    break;
                case 0xF00B:
                    // For the property record, the instance bits are passed as the count.
                    readProperties(data, body, next, verInst >> 4, record);
                    break;
                case 0xF010:
                    // Nine shorts need 18 bytes, and a shorter body leaves the client anchor null.
                    // The two four-int anchors below need 16 bytes in the same way.
                    if (body + 18 <= next) {
                        record.clientAnchor = new int[9];
                        for (int i = 0; i < 9; i++)
                            record.clientAnchor[i] = BlipStore.readShort(data, body + 2 * i);
                    }
                    break;
                case 0xF009:
                    if (body + 16 <= next) {
                        record.groupRect = new int[4];
                        for (int i = 0; i < 4; i++)
                            record.groupRect[i] = BlipStore.readInt(data, body + 4 * i);
                    }
                    break;
                case 0xF00F:
                    if (body + 16 <= next) {
                        record.childAnchor = new int[4];
                        for (int i = 0; i < 4; i++)
                            record.childAnchor[i] = BlipStore.readInt(data, body + 4 * i);
                    }
                    break;
                case 0xF011:
                    // The client data body is not read. It only takes the next object record,
                    // which stays null once the queue runs out, and makeShape then drops the
                    // shape.
                    if (nextObject < objects.size())
                        record.object = objects.get(nextObject++);
                    break;
                case 0xF00D:
                    // Client text is paired with the next queued text object in the same way.
                    if (nextText < texts.size())
                        record.text = texts.get(nextText++);
                    break;
                default:
                    break;
            }
            p = next;
        }
        return record;
    }

    private static void readProperties(byte[] data, int p, int end, int count, ShapeRecord record)
    {
        // slice makes position 0 the body's first byte, and the limit stops reading at end.
        record.readProperties(java.nio.ByteBuffer.wrap(data, p, end - p).slice(), null, count);
    }

    /**
     * places a shape of a group: its child anchor is in the coordinates the group gives its
     * children, which span the group's anchor; the shape keeps the child anchor as its bounds
     */
    private static void place(Shape shape, ShapeRecord record, ShapeGroup parent)
    {
        int[] c = record.childAnchor;
        // A shape with a client anchor keeps that anchor. Child bounds come only from a child
        // anchor.
        if (c == null || record.clientAnchor != null)
            return;
        shape.setChildBounds(new ShapeStyle(c[0], c[1], c[2], c[3]));
        ShapeStyle g = parent == null ? null : parent.getChildBounds();
        ObjectData p = parent == null ? null : parent.getAnchor();
        if (g == null || p == null)
            return;
        // Sheet positions are column*1024+offset and row*256+offset, in long. Column 2 with offset
        // 100 gives x 2148.
        long x0 = p.getFirstColumn() * 1024L + p.getFirstColumnOffset();
        long y0 = p.getFirstRow() * 256L + p.getFirstRowOffset();
        long x1 = p.getLastColumn() * 1024L + p.getLastColumnOffset();
        long y1 = p.getLastRow() * 256L + p.getLastRowOffset();
        // With group child bounds 0..1000 on x, anchor x 2048..4096 and c[0] 500, left is
        // 2048+500*2048/1000 = 3072.
        int left = scale(c[0], g.left, g.right, x0, x1);
        int top = scale(c[1], g.top, g.bottom, y0, y1);
        int right = scale(c[2], g.left, g.right, x0, x1);
        int bottom = scale(c[3], g.top, g.bottom, y0, y1);
        // Splits positions back into cells and offsets, so left 3072 gives column 3 and offset 0.
        EmbeddedObject anchor = new EmbeddedObject(top / 256, left / 1024, bottom / 256, right / 1024);
        anchor.firstColumnOffset = (short) (left % 1024);
        anchor.firstRowOffset = (short) (top % 256);
        anchor.lastColumnOffset = (short) (right % 1024);
        anchor.lastRowOffset = (short) (bottom % 256);
        shape.setAnchor(anchor);
    }

    /** v of the span from to to, carried over to the span start to end */
    private static int scale(int v, int from, int to, long start, long end)
    {
        // An empty span maps every v to start, which avoids dividing by zero.
        if (to == from)
            return (int) start;
        // Multiplying in long keeps large coordinates from overflowing before the division.
        return (int) (start + (v - (long) from) * (end - start) / (to - from));
    }

    /** the anchor of a shape: its cells and offsets on the sheet, or its place in its group */
    private static EmbeddedObject anchorOf(ShapeRecord record)
    {
        return record.getAnchor();
    }

    /** the object type and id (ftCmo) of an object record, or null without one */
    private static int[] commonData(byte[] object)
    {
        // Needs at least 10 bytes and a first subrecord of type 0x15. It returns {object type,
        // object id, flags} from offsets 4, 6 and 8.
        if (object == null || object.length < 10 || BlipStore.readShort(object, 0) != 0x15)
            return null;
        return new int[] {BlipStore.readShort(object, 4), BlipStore.readShort(object, 6), BlipStore.readShort(object, 8)};
    }

    /** the data of the first subrecord ft of an object record, or null */
    private static byte[] subrecord(byte[] object, int ft)
    {
        // Walks 4-byte type/length headers and returns a copy of the first match's body, clamped
        // at the array end. It returns null on reaching a subrecord of type 0 or 0x13, so
        // subrecords after those are never matched.
        int p = 0;
        while (p + 4 <= object.length) {
            int type = BlipStore.readShort(object, p);
            int cb = BlipStore.readShort(object, p + 2);
            if (type == 0 || type == 0x13)
                return null;
            if (type == ft)
                return Arrays.copyOfRange(object, p + 4, Math.min(object.length, p + 4 + cb));
            p += 4 + cb;
        }
        return null;
    }

    /** the shape of an OfficeArt shape and its object, or null for a kind this reader does not keep */
    private Shape makeShape(ShapeRecord record)
    {
        int[] common = commonData(record.object);
        // A shape with no object record, or no common data, is dropped.
        if (common == null)
            return null;
        short objectType = (short) common[0];
        EmbeddedObject anchor = anchorOf(record);
        Shape shape;
        switch (objectType) {
            case 5: {
                // a chart object: its chart substream was read by the chart reader
                if (nextChart >= charts.size())
                    return null;
                // Only the chart source of the queued model is carried over onto a new ChartModel
                // at this anchor. When the queued charts run out, the chart object is dropped.
                ChartModel chart = new ChartModel(anchor);
                chart.setChartSource(charts.get(nextChart++).getChartSource());
                shape = chart;
                break;
            }
            case Shape.OBJ_PICTURE: {
                TextBoxShape picture = new TextBoxShape(anchor, null);
                // The blip index is looked up in the book's blip store and then removed, so the
                // putAll in apply does not copy it into the shape's properties.
                if (record.has((short) BlipStore.PROP_PIB))
                    picture.setImage(blips.getImage(record.getInt((short) BlipStore.PROP_PIB)));
                record.remove((short) BlipStore.PROP_PIB);
                shape = picture;
                break;
            }
            case NoteShape.OBJECT_TYPE: {
                // Found by object id. Without a note record the shape is an empty note at row 0,
                // column 0.
                Object[] note = notes.get(common[1]);
                NoteShape noteShape = note == null ? new NoteShape(0, 0, "", anchor)
                        : new NoteShape((Integer) note[0], (Integer) note[1], (String) note[2], anchor);
                shape = noteShape;
                break;
            }
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // Given a sheet, FormControl reads the whole record. Otherwise a ControlShape
                // takes the object type, anchor and settings read from the object record.
                shape = sheet != null ? new FormControl(sheet, record) : new ControlShape(objectType, anchor, controlSettings(objectType, record.object));
                break;
            default:
                // Any other object type becomes a plain shape keeping both the object type and the
                // OfficeArt shape type.
                shape = new Shape(objectType, record.shapeType, anchor);
                break;
        }
        apply(shape, record);
        return shape;
    }

    /** the settings of a control: its checked state and look for check boxes and option buttons */
    private static TextProps controlSettings(short objectType, byte[] object)
    {
        // Types 18 and 20 get ControlShape.Settings, all others a plain TextProps.
        TextProps settings = objectType == 18 || objectType == 20 ? new ControlShape.Settings() : new TextProps();
        byte[] checkData = subrecord(object, 0x12);
        // A 0x12 subrecord of at least 8 bytes gives the checked state from its first short and
        // 3-D when bit 0 of the short at 6 is clear. Otherwise the settings keep their defaults.
        if (checkData != null && checkData.length >= 8) {
            settings.setCheckedState(BlipStore.readShort(checkData, 0));
            settings.setThreeD((BlipStore.readShort(checkData, 6) & 1) == 0);
        }
        return settings;
    }

    /** gives shape the object flags, properties and text of record */
    private static void apply(Shape shape, ShapeRecord record)
    {
        int[] common = commonData(record.object);
        if (common != null) {
            // Flag bits of the common data: 1 locked, 0x10 printable, 0x100 disabled, 0x2000
            // autoFill, 0x4000 autoLine.
            int flags = common[2];
            shape.info.locked = (flags & 1) != 0;
            shape.info.setPrintable((flags & 0x10) != 0);
            shape.info.disabled = (flags & 0x100) != 0;
            shape.info.autoFill = (flags & 0x2000) != 0;
            shape.info.autoLine = (flags & 0x4000) != 0;
        }
        // The flips come from the shape record's flags, not the object flags.
        shape.setFlipH((record.flags & 0x40) != 0);
        shape.setFlipV((record.flags & 0x80) != 0);
        shape.putAll(record);
        // Read after putAll, so the name comes from the properties just copied.
        String name = shape.getString((short) Shape.PROP_NAME);
        if (name != null)
            shape.setName(name);
        if (record.text != null) {
            // A form control also takes the text as its caption, besides the text content set
            // below.
            if (shape instanceof FormControl)
                ((FormControl) shape).setCaption((String) record.text[0]);
            TextContent content = new TextContent();
            content.append((String) record.text[0]);
            int flags = (Integer) record.text[1];
            // Flags 0x14 give horizontal (0x14>>1)&7 = 2, centre, and vertical (0x14>>4)&7 = 1,
            // the default LEFT. Bit 0x200 locks the text.
            content.setHorizontalAlign(fromCode(flags >> 1 & 7));
            content.setVerticalAlign(fromCode(flags >> 4 & 7));
            content.setRotation((Integer) record.text[2]);
            shape.text = new TextInfo(content);
            shape.text.locked = (flags & 0x200) != 0;
        }
    }

    /** the alignment of an alignment code of a text object: 1 start, 2 centre, 3 end, 4 justify, 7 distributed */
    private static int fromCode(int code)
    {
        // Every code other than 2, 3, 4 and 7, including 1, falls back to TextAlign.LEFT.
        switch (code) {
            case 2:
                return TextAlign.CENTER;
            case 3:
                return TextAlign.RIGHT;
            case 4:
                return TextAlign.JUSTIFY;
            case 7:
                return TextAlign.DISTRIBUTED;
            default:
                return TextAlign.LEFT;
        }
    }
}
