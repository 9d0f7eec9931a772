package com.selnotia.drawing;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.selnotia.ss.StyleContext;
import com.selnotia.text.fill.FillReader;

/**
 * Changes to the OfficeArt property table of a shape, held until they are applied to it; reads see
 * the changed values over the shape's own.
 */
public class ShapeProperties {

    private final Shape shape;
    private final TreeMap<Integer, Integer> changes = new TreeMap<Integer, Integer>();

    public ShapeProperties(Shape shape)
    {
        this.shape = shape;
    }

    /** the shape properties of the objects of a drawing part, whose scheme colours context gives */
    public ShapeProperties(StyleContext context)
    {
        this.shape = null;
        this.context = context;
    }

    private StyleContext context;

    /** the rotation of a transform (rot, in 1/60000 of a degree) as the shape's rotation property (16.16 degrees) */
    public void readXfrm(DrawingObject object, Element xfrm)
    {
        String rot = xfrm.getAttribute("rot");
        if (!rot.isEmpty())
            ((Shape) object).setProperty(PROP_ROTATION, (int) Math.round(Long.parseLong(rot) * 65536.0 / 60000));
    }

    /** the preset geometry as the shape's type; a picture keeps its picture frame type, a text box its text box type */
    public void readPresetGeometry(DrawingObject object, Element prstGeom)
    {
        short type = AutoShapeType.shapeTypeOf(prstGeom.getAttribute("prst"));
        if (type > 0 && !(object instanceof PictureObject) && ((Shape) object).shapeType != 202)
            ((Shape) object).shapeType = type;
    }

    /** the transform, geometry, fill and line of spPr as the shape's properties */
    public void readShapeProperties(DrawingObject object, Element spPr)
    {
        Shape target = (Shape) object;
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
                    int fill = new FillReader().read(e, context, null);
                    if (fill >= 0) {
                        target.setProperty(PROP_FILL_COLOR, bgr(fill));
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

    /** an RGB colour in the byte order of OfficeArt colours (red lowest) */
    private static int bgr(int rgb)
    {
        return (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
    }

    /** OfficeArt properties: rotation, fill colour and flags, line colour, width and flags */
    static final int PROP_ROTATION = 0x004, PROP_FILL_COLOR = 0x181, PROP_FILL_FLAGS = 0x1BF, PROP_LINE_COLOR = 0x1C0,
            PROP_LINE_WIDTH = 0x1CB, PROP_LINE_FLAGS = 0x1FF;

    /** the value of property id, or null when neither a change nor the shape sets it */
    public Integer get(int id)
    {
        Integer value = changes.get(id & 0x3FFF);
        return value != null ? value : shape.getProperty(id);
    }

    public void set(int id, int value)
    {
        changes.put(id & 0x3FFF, value);
    }

    /** writes the changes into the shape's property table */
    public void applyTo(Shape target)
    {
        for (Map.Entry<Integer, Integer> e : changes.entrySet())
            target.setProperty(e.getKey(), e.getValue());
        changes.clear();
    }

    public void apply()
    {
        applyTo(shape);
    }
}
