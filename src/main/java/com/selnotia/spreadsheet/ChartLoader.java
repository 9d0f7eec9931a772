/*
 * Reads the drawing-related parts of a sheet package into a Workbook. readVmlDrawing makes form
 * controls and notes, or header and footer pictures. readComments then fills each note's author
 * and text by finding the note at its cell, so it relies on the VML drawing having been read
 * first. readDrawing hands a DrawingML part to DrawingXmlConverter and then models the shapes that
 * the converter kept only as raw XML. The helpers turn pixel offsets into EMUs and then into the
 * fractional column and row units that anchors use.
 */
package com.selnotia.spreadsheet;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.selnotia.drawing.DrawingContainer;
import com.selnotia.drawing.AutoShapeType;
import com.selnotia.drawing.ControlShape;
import com.selnotia.drawing.NoteShape;
import com.selnotia.drawing.PictureObject;
import com.selnotia.drawing.TextBox;
import com.selnotia.ss.TextBodyReader;
import com.selnotia.drawing.Shape;
import com.selnotia.format.RichText;
import com.selnotia.ss.CellAddress;
import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.FormControl;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.RangeParser;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;

/**
 * Loads the drawing-related parts of a sheet for a workbook reader, and the relationship parts that
 * drawings, charts and tables refer to.
 */
public class ChartLoader {
    /** The reader this loader works for, and the book it fills. */
    final StyleReader reader;
    final Workbook workbook;

    public ChartLoader(StyleReader reader, Workbook workbook) {
        this.reader = reader;
        this.workbook = workbook;
    }

    /**
     * The relationships of a ".rels" part by id, or null when the package has no such part. A
     * TargetMode of "External" (any case) marks a target outside the package.
     */
    public static RelationshipSet readRelationships(ZipPackage zip, String relsPath) {
        // Any failure while opening or parsing the part also gives null, the same result as a
        // missing part.
        try {
            InputStream in = zip.getEntry(relsPath);
            if(in == null) {
                return null;
            }
            Document document = XmlUtil.parse(in);
            RelationshipSet set = new RelationshipSet();
            NodeList list = XmlUtil.getChildren(document.getDocumentElement(), "Relationship");
            for(int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                String id = XmlUtil.getAttribute(element, "Id");
                String mode = XmlUtil.getAttribute(element, "TargetMode");
                // A missing TargetMode counts as internal; "External" is matched in any case.
                set.put(id, new Relationship(XmlUtil.getAttribute(element, "Target"), XmlUtil.getAttribute(element, "Type"),
                        id, mode != null && mode.equalsIgnoreCase("External")));
            }
            return set;
        }
        catch(Exception e) {
            return null;
        }
    }

    public static RelationshipSet loadRelationships(ZipPackage zip, String relsPath) {
        return readRelationships(zip, relsPath);
    }

    /** The part a sheet's relationship target names, without its leading slash. */
    static String sheetPart(String target) {
        // Relative targets are resolved from the worksheets folder, where the sheet parts that
        // name them live.
        return StyleReader.resolveRelativePath("xl/worksheets/", target);
    }

    /** The document of part path, or null when the package has no such part. */
    private static Element parsePart(ZipPackage zip, String path) throws InvalidArgumentException {
        try {
            // sheetPart gives a path without the leading slash, and getEntry is given one with it.
            InputStream in = zip.getEntry("/" + path);
            if(in == null) {
                return null;
            }
            Document document = XmlUtil.parse(in);
            return document == null ? null : document.getDocumentElement();
        }
        catch(Exception e) {
            // A missing part gives null but a broken one throws; readVmlDrawing relies on this
            // difference to skip only broken parts.
            throw new InvalidArgumentException("InvalidFile");
        }
    }

    /** The element's name without its prefix. */
    private static String localName(Node node) {
        // getLocalName is null on a DOM built without namespace awareness, so the node name is
        // used and its prefix cut, turning "v:shape" into "shape".
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /** The text of the child element with local name, or null. */
    private static String childText(Element parent, String name) {
        Element child = XmlUtil.getChildByLocalName(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    /** EMUs (9525 to a pixel) into a column as 1/1024 of its width. */
    private static short columnOffset(WorksheetImpl sheet, int col, long emu) {
        // The column width is taken in 1/256 of a character: 2560 at 7 pixels per character gives
        // 70 pixels; the floor of 1 keeps the division below from being by zero.
        double width = Math.max(1.0, sheet.getColWidth(col) / 256.0 * sheet.book.getCharPixels());
        // 35 pixels (333375 EMU) into a 70-pixel column gives 35 * 1024 / 70 = 512; the result is
        // clamped to 0..1023.
        return (short) Math.max(0, Math.min(1023, Math.round(emu / 9525.0 * 1024 / width)));
    }

    /** EMUs into a row as 1/256 of its height. */
    private static short rowOffset(WorksheetImpl sheet, int row, long emu) {
        // The row height is divided by 15 to get pixels: 300 gives 20 pixels, so a 10-pixel offset
        // becomes 10 * 256 / 20 = 128, clamped to 0..255.
        double height = Math.max(1.0, sheet.getRowHeight(row) / 15.0);
        return (short) Math.max(0, Math.min(255, Math.round(emu / 9525.0 * 256 / height)));
    }

    /**
     * Reads a VML drawing part of a sheet. In the sheet's own drawing (main) every note shape
     * becomes a note at its cell, placed at its anchor and shown when the file marks it visible;
     * in the header and footer drawing every image shape becomes a picture named by its position
     * (LH, CF, RH, ...).
     */
    public void readVmlDrawing(ZipPackage zip, WorksheetImpl sheet, String target, boolean main)
            throws InvalidArgumentException {
        if(target == null) {
            return;
        }
        Element root;
        try {
            // Only a parse failure is caught here; a missing part comes back as null below.
            root = parsePart(zip, sheetPart(target));
        }
        catch(InvalidArgumentException e) {
            // legacy VML is not always well-formed XML; its notes then come from the comments part
            return;
        }
        if(root == null) {
            return;
        }
        // The list holds every descendant in document order, so shapes nested inside groups are
        // found too; they are matched by local name, whatever their prefix.
        NodeList all = root.getElementsByTagName("*");
        for(int i = 0; i < all.getLength(); i++) {
            Element shape = (Element) all.item(i);
            if(!"shape".equals(localName(shape))) {
                continue;
            }
            if(main) {
                Element data = XmlUtil.getChildByLocalName(shape, "ClientData");
                // Control shapes (typeOfName greater than 0) are handed to a shape parser,
                // CheckBoxVmlParser for checkboxes, and skip the note path.
                if(data != null && com.selnotia.ss.ControlShape.typeOfName(data.getAttribute("ObjectType")) > 0) {
                    VmlShapeParser parser = "Checkbox".equals(data.getAttribute("ObjectType")) ? new CheckBoxVmlParser() : new VmlShapeParser();
                    parser.parseShape(shape, parser.createShape(shape, sheet), null, null);
                    continue;
                }
                // Shapes without client data, or of other object types, are not read in the main
                // drawing.
                if(data == null || !"Note".equals(data.getAttribute("ObjectType"))) {
                    continue;
                }
                String row = childText(data, "Row");
                String column = childText(data, "Column");
                if(row == null || column == null) {
                    continue;
                }
                int r = Integer.parseInt(row);
                int c = Integer.parseInt(column);
                // The note starts with empty text; readComments later finds it by row and column
                // and fills in its author and text.
                NoteShape note = new NoteShape(r, c, "", readVmlAnchor(sheet, childText(data, "Anchor"), r, c));
                // Only the presence of a Visible element counts; its content is not read.
                note.setVisible(XmlUtil.getChildByLocalName(data, "Visible") != null);
                sheet.getDrawingMain().addShape(note);
            }
            else if(XmlUtil.getChildByLocalName(shape, "imagedata") != null) {
                // The shape's id names the header or footer position that the picture belongs to.
                Shape picture = sheet.getDrawingOverlay().addDefault(new EmbeddedObject());
                picture.setName(shape.getAttribute("id"));
            }
        }
    }

    /**
     * The anchor of a VML client data: columns and rows of the corners with their offsets in
     * pixels; a missing or broken one puts the note right of its cell.
     */
    static EmbeddedObject readVmlAnchor(WorksheetImpl sheet, String text, int row, int col) {
        if(text != null) {
            String[] parts = text.split(",");
            // The eight values are column, pixel offset, row and pixel offset for the first
            // corner, then the same four for the last corner; any other count falls back to the
            // default place.
            if(parts.length == 8) {
                try {
                    int[] v = new int[8];
                    for(int i = 0; i < 8; i++) {
                        v[i] = Integer.parseInt(parts[i].trim());
                    }
                    // The constructor takes rows and columns in the order first row, first column,
                    // last row, last column, the same order as the default below.
                    EmbeddedObject anchor = new EmbeddedObject(v[2], v[0], v[6], v[4]);
                    // Pixel offsets are multiplied by 9525 to get EMUs, and then become 1/1024 of
                    // the column's width.
                    anchor.firstColumnOffset = columnOffset(sheet, v[0], v[1] * 9525L);
                    anchor.firstRowOffset = rowOffset(sheet, v[2], v[3] * 9525L);
                    anchor.lastColumnOffset = columnOffset(sheet, v[4], v[5] * 9525L);
                    anchor.lastRowOffset = rowOffset(sheet, v[6], v[7] * 9525L);
                    return anchor;
                }
                catch(NumberFormatException e) {
                    // the default place below
                }
            }
        }
        // A note at row 5, column 2 gets rows 5 to 9 and columns 3 to 5.
        return new EmbeddedObject(row, col + 1, row + 4, col + 3);
    }

    /**
     * Reads a comments part: each comment's author and text go to the note at its cell, which
     * the sheet's VML drawing made; a comment without one gets a new hidden note.
     */
    public void readComments(ZipPackage zip, WorksheetImpl sheet, String target, XlsxWorkbookReader reader)
            throws InvalidArgumentException {
        // Unlike the VML drawing, a broken comments part throws instead of being skipped.
        Element root = target == null ? null : parsePart(zip, sheetPart(target));
        if(root == null) {
            return;
        }
        // Authors are kept in file order, because authorId is an index into this array.
        NodeList authorList = XmlUtil.getChildren(XmlUtil.getChild(root, "authors"), "author");
        String[] authors = new String[authorList.getLength()];
        for(int i = 0; i < authors.length; i++) {
            authors[i] = XmlUtil.getText((Element) authorList.item(i));
        }
        RangeParser parser = new RangeParser();
        NodeList comments = XmlUtil.getChildren(XmlUtil.getChild(root, "commentList"), "comment");
        for(int i = 0; i < comments.getLength(); i++) {
            Element comment = (Element) comments.item(i);
            CellAddress cell = parser.parseCell(XmlUtil.getAttribute(comment, "ref"));
            // A missing authorId becomes -1, which gives an empty author, as does an id past the
            // end of the list.
            int authorId = XmlUtil.hasAttribute(comment, "authorId") ? XmlUtil.getIntAttribute(comment, "authorId") : -1;
            // Notes made by readVmlDrawing are reused; if that reading did not run first, every
            // comment gets a new note here.
            NoteShape note = findNote(sheet, cell.getRow(), cell.getCol());
            if(note == null) {
                note = new NoteShape(cell.getRow(), cell.getCol(), "",
                        new EmbeddedObject(cell.getRow(), cell.getCol() + 1, cell.getRow() + 4, cell.getCol() + 3));
                sheet.getDrawingMain().addShape(note);
            }
            note.setAuthor(authorId >= 0 && authorId < authors.length ? authors[authorId] : "");
            Element text = XmlUtil.getChild(comment, "text");
            NodeList runs = XmlUtil.getChildren(text, "r");
            // Rich runs set both the text and its font runs, which are based on the book's default
            // font; otherwise a single t element gives plain text.
            if(runs.getLength() > 0) {
                RichText rich = reader.readRichText(runs);
                note.text.content.set(rich);
                note.text.content.setRuns(workbook.toFontRuns(rich, workbook.getDefaultFont()));
            }
            else {
                Element t = XmlUtil.getChild(text, "t");
                // A comment with neither runs nor a t element gets empty text.
                note.text.content.set(new CharBuffer(t == null ? "" : XmlUtil.getText(t)));
            }
        }
    }

    /** The note of cell row, col in the sheet's drawing, or null. */
    private static NoteShape findNote(WorksheetImpl sheet, int row, int col) {
        DrawingContainer drawing = sheet.getDrawingMain();
        for(int i = 0; i < drawing.getCount(); i++) {
            Shape shape = drawing.getShape(i);
            // A NoteShape must also carry the note object type for the cell to match.
            if(shape instanceof NoteShape && shape.info.type == NoteShape.OBJECT_TYPE
                    && ((NoteShape) shape).getRow() == row && ((NoteShape) shape).getColumn() == col) {
                return (NoteShape) shape;
            }
        }
        return null;
    }

    /**
     * Reads a drawing part of a sheet through DrawingXmlConverter: its pictures, shapes, groups
     * and chart frames become shapes of the sheet's drawing at their anchors.
     */
    public void readDrawing(ZipPackage zip, WorksheetImpl sheet, String target) throws InvalidArgumentException {
        if(target == null) {
            return;
        }
        com.selnotia.ss.Packager packager = new com.selnotia.ss.Packager(workbook);
        com.selnotia.ss.SheetDrawing drawing = sheet.getDrawingMain();
        // Shapes already in the drawing come before this index; the converter appends the shapes
        // it reads after them.
        int count = drawing.getCount();
        new com.selnotia.drawing.DrawingXmlConverter(packager, workbook).readDrawings(zip, new com.selnotia.ss.PackageContext(zip), sheet, target);
        // Only the shapes this part added are gone over; a group's children are reached through
        // the recursion.
        for(int i = count; i < drawing.getCount(); i++) {
            modelKeptShape(drawing.getShape(i), packager);
        }
    }

    /**
     * A shape the converter keeps as the XML it was read from (one of a kind it does not model)
     * also takes its name, geometry, fill, line and text into the model, so that the other formats
     * and the painting show it; groups are gone through shape by shape.
     */
    private void modelKeptShape(Shape shape, com.selnotia.ss.Packager packager) {
        // Children are handled first; the group itself then goes through the same checks below.
        if(shape instanceof com.selnotia.drawing.ShapeGroup) {
            for(int i = 0; i < ((com.selnotia.drawing.ShapeGroup) shape).getChildCount(); i++) {
                modelKeptShape(((com.selnotia.drawing.ShapeGroup) shape).getChild(i), packager);
            }
        }
        // Pictures, shapes of other classes and shapes with no kept XML are left as the converter
        // made them.
        if(!(shape instanceof com.selnotia.drawing.ShapeObject) || shape.pictureFlag != null
                || ((com.selnotia.drawing.ShapeObject) shape).getRawXml() == null) {
            return;
        }
        Element element;
        try {
            // The kept XML is turned into UTF-8 bytes to be parsed again; a parse failure leaves
            // the shape unchanged.
            element = XmlUtil.parse(new java.io.ByteArrayInputStream(((com.selnotia.drawing.ShapeObject) shape).getRawXml()
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8))).getDocumentElement();
        }
        catch(Exception e) {
            return;
        }
        // The first cNvPr at any depth, in document order, gives the name.
        Element properties = findDescendant(element, "cNvPr");
        if(properties != null && properties.hasAttribute("name")) {
            shape.setName(properties.getAttribute("name"));
        }
        // Only a direct spPr child is read, so properties of nested elements are not taken for the
        // shape.
        Element spPr = XmlUtil.getChildByLocalName(element, "spPr");
        if(spPr != null) {
            new com.selnotia.drawing.ShapeProperties(packager).readShapeProperties(shape, spPr);
        }
        Element body = XmlUtil.getChildByLocalName(element, "txBody");
        if(body != null) {
            // The text body is applied through a TextBox that wraps the shape.
            new TextBodyReader(workbook, packager).applyTextBody(new TextBox(shape), body);
        }
    }

    private static Element findDescendant(Element parent, String name) {
        // Searches every descendant in document order and returns the first whose local name
        // matches, whatever its depth or prefix.
        NodeList all = parent.getElementsByTagName("*");
        for(int i = 0; i < all.getLength(); i++) {
            if(name.equals(localName(all.item(i)))) {
                return (Element) all.item(i);
            }
        }
        return null;
    }

}
