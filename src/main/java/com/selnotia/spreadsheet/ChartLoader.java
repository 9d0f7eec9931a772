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
        return StyleReader.resolveRelativePath("xl/worksheets/", target);
    }

    /** The document of part path, or null when the package has no such part. */
    private static Element parsePart(ZipPackage zip, String path) throws InvalidArgumentException {
        try {
            InputStream in = zip.getEntry("/" + path);
            if(in == null) {
                return null;
            }
            Document document = XmlUtil.parse(in);
            return document == null ? null : document.getDocumentElement();
        }
        catch(Exception e) {
            throw new InvalidArgumentException("InvalidFile");
        }
    }

    /** The element's name without its prefix. */
    private static String localName(Node node) {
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
        double width = Math.max(1.0, sheet.getColWidth(col) / 256.0 * sheet.book.getCharPixels());
        return (short) Math.max(0, Math.min(1023, Math.round(emu / 9525.0 * 1024 / width)));
    }

    /** EMUs into a row as 1/256 of its height. */
    private static short rowOffset(WorksheetImpl sheet, int row, long emu) {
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
            root = parsePart(zip, sheetPart(target));
        }
        catch(InvalidArgumentException e) {
            // legacy VML is not always well-formed XML; its notes then come from the comments part
            return;
        }
        if(root == null) {
            return;
        }
        NodeList all = root.getElementsByTagName("*");
        for(int i = 0; i < all.getLength(); i++) {
            Element shape = (Element) all.item(i);
            if(!"shape".equals(localName(shape))) {
                continue;
            }
            if(main) {
                Element data = XmlUtil.getChildByLocalName(shape, "ClientData");
                if(data != null && com.selnotia.ss.ControlShape.typeOfName(data.getAttribute("ObjectType")) > 0) {
                    VmlShapeParser parser = "Checkbox".equals(data.getAttribute("ObjectType")) ? new CheckBoxVmlParser() : new VmlShapeParser();
                    parser.parseShape(shape, parser.createShape(shape, sheet), null, null);
                    continue;
                }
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
                NoteShape note = new NoteShape(r, c, "", readVmlAnchor(sheet, childText(data, "Anchor"), r, c));
                note.setVisible(XmlUtil.getChildByLocalName(data, "Visible") != null);
                sheet.getDrawingMain().addShape(note);
            }
            else if(XmlUtil.getChildByLocalName(shape, "imagedata") != null) {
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
            if(parts.length == 8) {
                try {
                    int[] v = new int[8];
                    for(int i = 0; i < 8; i++) {
                        v[i] = Integer.parseInt(parts[i].trim());
                    }
                    EmbeddedObject anchor = new EmbeddedObject(v[2], v[0], v[6], v[4]);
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
        return new EmbeddedObject(row, col + 1, row + 4, col + 3);
    }

    /**
     * Reads a comments part: each comment's author and text go to the note at its cell, which
     * the sheet's VML drawing made; a comment without one gets a new hidden note.
     */
    public void readComments(ZipPackage zip, WorksheetImpl sheet, String target, XlsxWorkbookReader reader)
            throws InvalidArgumentException {
        Element root = target == null ? null : parsePart(zip, sheetPart(target));
        if(root == null) {
            return;
        }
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
            int authorId = XmlUtil.hasAttribute(comment, "authorId") ? XmlUtil.getIntAttribute(comment, "authorId") : -1;
            NoteShape note = findNote(sheet, cell.getRow(), cell.getCol());
            if(note == null) {
                note = new NoteShape(cell.getRow(), cell.getCol(), "",
                        new EmbeddedObject(cell.getRow(), cell.getCol() + 1, cell.getRow() + 4, cell.getCol() + 3));
                sheet.getDrawingMain().addShape(note);
            }
            note.setAuthor(authorId >= 0 && authorId < authors.length ? authors[authorId] : "");
            Element text = XmlUtil.getChild(comment, "text");
            NodeList runs = XmlUtil.getChildren(text, "r");
            if(runs.getLength() > 0) {
                RichText rich = reader.readRichText(runs);
                note.text.content.set(rich);
                note.text.content.setRuns(workbook.toFontRuns(rich, workbook.getDefaultFont()));
            }
            else {
                Element t = XmlUtil.getChild(text, "t");
                note.text.content.set(new CharBuffer(t == null ? "" : XmlUtil.getText(t)));
            }
        }
    }

    /** The note of cell row, col in the sheet's drawing, or null. */
    private static NoteShape findNote(WorksheetImpl sheet, int row, int col) {
        DrawingContainer drawing = sheet.getDrawingMain();
        for(int i = 0; i < drawing.getCount(); i++) {
            Shape shape = drawing.getShape(i);
            if(shape instanceof NoteShape && shape.info.type == NoteShape.OBJECT_TYPE
                    && ((NoteShape) shape).getRow() == row && ((NoteShape) shape).getColumn() == col) {
                return (NoteShape) shape;
            }
        }
        return null;
    }

    /**
     * Reads a drawing part of a sheet: every anchored picture, shape and connector becomes a
     * shape of the sheet's drawing at its anchor, under the name the file gives it. Chart frames
     * and groups are not read here.
     */
    public void readDrawing(ZipPackage zip, WorksheetImpl sheet, String target) throws InvalidArgumentException {
        Element root = target == null ? null : parsePart(zip, sheetPart(target));
        if(root == null) {
            return;
        }
        for(Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if(node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element anchorElement = (Element) node;
            String kind = localName(anchorElement);
            if(!kind.equals("twoCellAnchor") && !kind.equals("oneCellAnchor") && !kind.equals("absoluteAnchor")) {
                continue;
            }
            EmbeddedObject anchor = readCellAnchor(sheet, anchorElement);
            for(Node child = anchorElement.getFirstChild(); child != null; child = child.getNextSibling()) {
                if(child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                short type = objectTypeOf(localName(child));
                if(type < 0) {
                    continue;
                }
                Shape shape = readShape(zip, sheet, target, (Element) child, type, anchor);
                Element properties = findDescendant((Element) child, "cNvPr");
                if(shape != null && properties != null && properties.hasAttribute("name")) {
                    shape.setName(properties.getAttribute("name"));
                }
                break;
            }
        }
    }

    /**
     * The shape of a drawing element: a picture with the file its blip names, or a shape of its
     * preset geometry with its solid fill.
     */
    private Shape readShape(ZipPackage zip, WorksheetImpl sheet, String target, Element element, short type, EmbeddedObject anchor)
            throws InvalidArgumentException {
        Element geometry = findDescendant(element, "prstGeom");
        short preset = geometry == null ? -1 : AutoShapeType.shapeTypeOf(geometry.getAttribute("prst"));
        Element nonVisual = findDescendant(element, "cNvSpPr");
        if(nonVisual != null && ("1".equals(nonVisual.getAttribute("txBox")) || "true".equals(nonVisual.getAttribute("txBox")))) {
            preset = 202;
        }
        if(type != Shape.OBJ_PICTURE && preset > 0) {
            Shape shape = sheet.getDrawingLayer().addObject(new AutoShapeType(preset), anchor);
            Element spPr = findDescendant(element, "spPr");
            if(spPr != null) {
                new com.selnotia.drawing.ShapeProperties(new com.selnotia.ss.Packager(workbook)).readShapeProperties(shape, spPr);
            }
            Element body = findDescendant(element, "txBody");
            if(body != null) {
                new TextBodyReader(workbook, null).applyTextBody(new TextBox(shape), body);
            }
            return shape;
        }
        if(type == com.selnotia.ss.ChartModel.OBJECT_TYPE) {
            return readChart(zip, sheet, target, element, anchor);
        }
        Shape shape = sheet.getDrawingMain().addObject(type, anchor);
        Element blip = findDescendant(element, "blip");
        if(shape instanceof PictureObject && blip != null) {
            String part = sheetPart(target);
            int slash = part.lastIndexOf('/');
            RelationshipSet media = readRelationships(zip, "/" + part.substring(0, slash + 1) + "_rels/" + part.substring(slash + 1) + ".rels");
            String image = media == null ? null : media.getTarget(blip.getAttributeNS(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed"));
            if(image != null) {
                try(InputStream in = zip.getEntry("/" + StyleReader.resolveRelativePath(part.substring(0, slash + 1), image))) {
                    if(in != null) {
                        ((PictureObject) shape).setImage(in.readAllBytes());
                    }
                }
                catch(java.io.IOException e) {
                    throw new InvalidArgumentException("InvalidFile");
                }
            }
        }
        return shape;
    }

    /**
     * A chart frame of a drawing: a chart at the anchor, read from the chart part the frame refers
     * to; null for a frame that holds no chart.
     */
    private Shape readChart(ZipPackage zip, WorksheetImpl sheet, String target, Element frame, EmbeddedObject anchor) {
        Element reference = findDescendant(frame, "chart");
        if(reference == null) {
            return null;
        }
        com.selnotia.ss.ChartModel chart = (com.selnotia.ss.ChartModel) sheet.getDrawingMain().addObjectVariant(com.selnotia.ss.ChartModel.OBJECT_TYPE, anchor);
        String part = sheetPart(target);
        int slash = part.lastIndexOf('/');
        RelationshipSet rels = readRelationships(zip, "/" + part.substring(0, slash + 1) + "_rels/" + part.substring(slash + 1) + ".rels");
        String chartPart = rels == null ? null : rels.getTarget(reference.getAttributeNS(
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
        if(chartPart != null) {
            new ChartXmlReader().read(this, chart, zip, "/" + StyleReader.resolveRelativePath(part.substring(0, slash + 1), chartPart));
        }
        return chart;
    }

    /** The OBJ type a drawing element stands for, or -1 for one not read as a shape. */
    private static short objectTypeOf(String element) {
        switch(element) {
            case "pic":
                return Shape.OBJ_PICTURE;
            case "cxnSp":
                return 1;
            case "sp":
                return 2;
            case "graphicFrame":
                return com.selnotia.ss.ChartModel.OBJECT_TYPE;
            default:
                return -1;
        }
    }

    private static Element findDescendant(Element parent, String name) {
        NodeList all = parent.getElementsByTagName("*");
        for(int i = 0; i < all.getLength(); i++) {
            if(name.equals(localName(all.item(i)))) {
                return (Element) all.item(i);
            }
        }
        return null;
    }

    /**
     * The cells and offsets of a from/to anchor; offsets are given in EMU (9525 to a pixel). A
     * one-cell anchor spans its extent from the from cell, counted in default-sized cells.
     */
    private static EmbeddedObject readCellAnchor(WorksheetImpl sheet, Element anchorElement) {
        int[] from = readMarker(XmlUtil.getChildByLocalName(anchorElement, "from"));
        if(from == null) {
            // an absolute anchor: its position in EMU, counted in default-sized cells
            Element pos = XmlUtil.getChildByLocalName(anchorElement, "pos");
            long x = pos == null ? 0 : Long.parseLong(pos.getAttribute("x")) / 9525;
            long y = pos == null ? 0 : Long.parseLong(pos.getAttribute("y")) / 9525;
            from = new int[] { (int) (x / 64), (int) (x % 64) * 9525, (int) (y / 20), (int) (y % 20) * 9525 };
        }
        int[] to = readMarker(XmlUtil.getChildByLocalName(anchorElement, "to"));
        if(to == null) {
            Element ext = XmlUtil.getChildByLocalName(anchorElement, "ext");
            long cx = ext == null ? 0 : Long.parseLong(ext.getAttribute("cx")) / 9525;
            long cy = ext == null ? 0 : Long.parseLong(ext.getAttribute("cy")) / 9525;
            to = new int[] { from[0] + (int) (cx / 64), (int) (cx % 64) * 9525, from[2] + (int) (cy / 20), (int) (cy % 20) * 9525 };
        }
        EmbeddedObject anchor = new EmbeddedObject(from[2], from[0], to[2], to[0]);
        anchor.firstColumnOffset = columnOffset(sheet, from[0], from[1]);
        anchor.firstRowOffset = rowOffset(sheet, from[2], from[3]);
        anchor.lastColumnOffset = columnOffset(sheet, to[0], to[1]);
        anchor.lastRowOffset = rowOffset(sheet, to[2], to[3]);
        return anchor;
    }

    /** col, column offset in EMU, row, row offset in EMU of a from/to marker; null for none. */
    private static int[] readMarker(Element marker) {
        if(marker == null) {
            return null;
        }
        int[] v = new int[4];
        String[] names = { "col", "colOff", "row", "rowOff" };
        for(int i = 0; i < 4; i++) {
            String text = childText(marker, names[i]);
            long value = text == null || text.isEmpty() ? 0 : Long.parseLong(text);
            v[i] = (int) value;
        }
        return v;
    }
}
