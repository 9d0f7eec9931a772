/*
 * Works in two ways. Built on a shape, it buffers property changes that get reads over the shape's
 * own and apply writes back. Built on a StyleContext, it reads DrawingML spPr elements into a
 * shape's OfficeArt properties, and writes them back out, with the context resolving scheme
 * colours.
 */
package com.selnotia.drawing;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.selnotia.ss.StyleContext;
import com.selnotia.text.fill.FillReader;
import com.selnotia.util.XmlWriter;
import com.selnotia.xml.XmlUtil;

/**
 * Changes to the OfficeArt property table of a shape, held until they are applied to it; reads see
 * the changed values over the shape's own.
 */
public class ShapeProperties {

    private final Shape shape;
    /**
     * The TreeMap means applyTo writes the changes in ascending id order.
     */
    private final TreeMap<Integer, Integer> changes = new TreeMap<Integer, Integer>();

    public ShapeProperties(Shape shape)
    {
        this.shape = shape;
    }

    /** the shape properties of the objects a drawing part converter reads and writes, in the colours of its packager */
    public ShapeProperties(DrawingXmlConverter converter)
    {
        this(converter.packager);
    }

    /** the shape properties of the objects of a drawing part, whose scheme colours context gives */
    public ShapeProperties(StyleContext context)
    {
        // No shape is set here, so get and apply have no shape to fall back on or write to.
        this.shape = null;
        this.context = context;
    }

    private StyleContext context;

    /**
     * The rotation of a transform (rot, in 1/60000 of a degree) as the shape's rotation property
     * (16.16 degrees), its offset and extent as the object's transform.
     */
    public void readXfrm(DrawingObject object, Element xfrm)
    {
        String rot = xfrm.getAttribute("rot");
        if (!rot.isEmpty())
            ((Shape) object).setProperty(PROP_ROTATION, (int) Math.round(Long.parseLong(rot) * 65536.0 / 60000));
        object.setFlipH(XmlUtil.getBooleanAttribute(xfrm, "flipH"));
        object.setFlipV(XmlUtil.getBooleanAttribute(xfrm, "flipV"));
        Element off = XmlUtil.getChildByLocalName(xfrm, "off");
        Element ext = XmlUtil.getChildByLocalName(xfrm, "ext");
        // The transform is set only when both off and ext are present.
        if (off != null && ext != null)
            object.getTransform().setRect(new com.selnotia.font.Rect(XmlUtil.getIntAttribute(off, "x"), XmlUtil.getIntAttribute(off, "y"),
                    XmlUtil.getIntAttribute(ext, "cx"), XmlUtil.getIntAttribute(ext, "cy")));
    }

    /** the preset geometry as the shape's type; a picture keeps its picture frame type, a text box its text box type */
    public void readPresetGeometry(DrawingObject object, Element prstGeom)
    {
        short type = AutoShapeType.shapeTypeOf(prstGeom.getAttribute("prst"));
        // Only a recognized preset (type above 0) replaces the type.
        if (type > 0 && !(object instanceof PictureObject) && ((Shape) object).shapeType != 202)
            ((Shape) object).shapeType = type;
    }

    /** the transform, geometry, fill and line of spPr as the shape's properties */
    public void readShapeProperties(DrawingObject object, Element spPr)
    {
        Shape target = (Shape) object;
        // Children are read in document order and unknown elements are ignored, so a later fill
        // element overwrites an earlier one.
        for (Node node = spPr.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element))
                continue;
            Element e = (Element) node;
            switch (e.getLocalName()) {
                case "xfrm":
                    readXfrm(object, e);
                    break;
                case "prstGeom":
                    readPresetGeometry(object, e);
                    break;
                case "solidFill":
                    // A negative result means no colour was read, and then nothing is set.
                    int fill = new FillReader().read(e, context, null);
                    if (fill >= 0) {
                        target.setProperty(PROP_FILL_COLOR, bgr(fill));
                        // The flag values written for solidFill and noFill are the ones
                        // writeShapeProperties tests, so a read followed by a write gives the same
                        // fill back.
                        target.setProperty(PROP_FILL_FLAGS, 0x100010);
                    }
                    break;
                case "noFill":
                    target.setProperty(PROP_FILL_FLAGS, 0x100000);
                    break;
                case "ln":
                    readLine(target, e);
                    break;
            }
        }
    }

    private void readLine(Shape target, Element ln)
    {
        if (!ln.getAttribute("w").isEmpty())
            target.setProperty(PROP_LINE_WIDTH, Integer.parseInt(ln.getAttribute("w")));
        for (Node node = ln.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element))
                continue;
            if (node.getLocalName().equals("noFill"))
                target.setProperty(PROP_LINE_FLAGS, 0x80000);
            else if (node.getLocalName().equals("solidFill")) {
                int rgb = new FillReader().read((Element) node, context, null);
                if (rgb >= 0) {
                    target.setProperty(PROP_LINE_COLOR, bgr(rgb));
                    target.setProperty(PROP_LINE_FLAGS, 0x80008);
                }
            }
        }
    }

    /**
     * The transform of the object: its rotation, and its place and size in EMU; a group maps its
     * children's coordinates one to one.
     */
    public void writeXfrm(DrawingObject object, XmlWriter xml)
    {
        Shape target = (Shape) object;
        xml.startElement("a:xfrm");
        Integer rotation = target.getProperty(PROP_ROTATION);
        if (rotation != null && rotation != 0)
            xml.attribute("rot", String.valueOf(Math.round(rotation * 60000.0 / 65536)));
        if (target.isFlippedHorizontally())
            xml.attribute("flipH", "1");
        if (target.isFlippedVertically())
            xml.attribute("flipV", "1");
        // Without an anchor only rotation and flips are written.
        if (target.getAnchor() != null) {
            long[] edges = object.layout.toEmu();
            // A group also writes chOff and chExt equal to off and ext, which maps its children
            // one to one. Since "a:ch" is longer than two characters, it gets the capitalized
            // names.
            for (String prefix : target.isGroup() ? new String[] { "a:", "a:ch" } : new String[] { "a:" }) {
                xml.startElement(prefix + (prefix.length() > 2 ? "Off" : "off"));
                xml.attribute("x", String.valueOf(edges[0]));
                xml.attribute("y", String.valueOf(edges[1]));
                xml.endElement();
                xml.startElement(prefix + (prefix.length() > 2 ? "Ext" : "ext"));
                // Edges 100, 200, 50, 300 give cx 0, because the negative width is clipped, and cy
                // 100.
                xml.attribute("cx", String.valueOf(Math.max(0, edges[2] - edges[0])));
                xml.attribute("cy", String.valueOf(Math.max(0, edges[3] - edges[1])));
                xml.endElement();
            }
        }
        xml.endElement();
    }

    /** the preset geometry of the shape's type; a picture frame and a text box are rectangles */
    public void writePresetGeometry(DrawingObject object, XmlWriter xml)
    {
        String preset = AutoShapeType.presetName(((Shape) object).getShapeType());
        xml.startElement("a:prstGeom");
        // Writes rect when the type has no preset name, or when the shape is a picture or a text
        // box.
        xml.attribute("prst", preset == null || object instanceof PictureObject || ((Shape) object).getShapeType() == 202 ? "rect" : preset);
        xml.startElement("a:avLst");
        xml.endElement();
        xml.endElement();
    }

    /** the transform, geometry, fill and line of the shape, as spPr holds them */
    public void writeShapeProperties(DrawingObject object, XmlWriter xml)
    {
        Shape target = (Shape) object;
        // The child order (xfrm, geometry, fill, line) follows the spPr sequence of DrawingML.
        writeXfrm(object, xml);
        writePresetGeometry(object, xml);
        Integer fillFlags = target.getProperty(PROP_FILL_FLAGS);
        Integer fill = target.getProperty(PROP_FILL_COLOR);
        // noFill wins over any stored colour. A colour with bits in its top byte is not written at
        // all.
        if (fillFlags != null && (fillFlags & 0x100010) == 0x100000)
            emptyElement(xml, "a:noFill");
        else if (fill != null && (fill & 0xFF000000) == 0)
            writeSolidFill(xml, fill);
        Integer lineFlags = target.getProperty(PROP_LINE_FLAGS);
        Integer line = target.getProperty(PROP_LINE_COLOR);
        Integer width = target.getProperty(PROP_LINE_WIDTH);
        boolean noLine = lineFlags != null && (lineFlags & 0x80008) == 0x80000;
        // ln is written only when a line width, colour or noLine is set.
        if (noLine || line != null || width != null) {
            xml.startElement("a:ln");
            if (width != null)
                xml.attribute("w", width.intValue());
            if (noLine)
                emptyElement(xml, "a:noFill");
            else if (line != null && (line & 0xFF000000) == 0)
                writeSolidFill(xml, line);
            xml.endElement();
        }
    }

    private static void writeSolidFill(XmlWriter xml, int bgr)
    {
        xml.startElement("a:solidFill");
        xml.startElement("a:srgbClr");
        // bgr is its own inverse, so a stored 0x0000FF is written as "FF0000".
        xml.attribute("val", String.format("%06X", bgr(bgr)));
        xml.endElement();
        xml.endElement();
    }

    private static void emptyElement(XmlWriter xml, String name)
    {
        xml.startElement(name);
        xml.endElement();
    }

    /** an RGB colour in the byte order of OfficeArt colours (red lowest) */
    private static int bgr(int rgb)
    {
        // Swaps the low and high bytes and drops the top byte: 0x123456 becomes 0x563412.
        return (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
    }

    /** OfficeArt properties: rotation, fill colour and flags, line colour, width and flags */
    static final int PROP_ROTATION = 0x004, PROP_FILL_COLOR = 0x181, PROP_FILL_FLAGS = 0x1BF, PROP_LINE_COLOR = 0x1C0,
            PROP_LINE_WIDTH = 0x1CB, PROP_LINE_FLAGS = 0x1FF;

    /** the value of property id, or null when neither a change nor the shape sets it */
    public Integer get(int id)
    {
        // Masking keeps the low 14 bits of the id, so 0x4181 and 0x0181 share one change. The
        // fallback to the shape uses the id unmasked.
        Integer value = changes.get(id & 0x3FFF);
        return value != null ? value : shape.getProperty(id);
    }

    public void set(int id, int value)
    {
        // A later set of the same masked id replaces the earlier value.
        changes.put(id & 0x3FFF, value);
    }

    /** writes the changes into the shape's property table */
    public void applyTo(Shape target)
    {
        for (Map.Entry<Integer, Integer> e : changes.entrySet())
            target.setProperty(e.getKey(), e.getValue());
        // Clearing the changes after writing means a second apply writes nothing.
        changes.clear();
    }

    public void apply()
    {
        applyTo(shape);
    }
}
