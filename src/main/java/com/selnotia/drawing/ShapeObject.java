package com.selnotia.drawing;

import com.selnotia.ss.ClientAnchor;
import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.TextInfo;

/**
 * An auto shape of a drawing part: a rectangle, an ellipse, a line, a text box, or another shape
 * whose XML is kept to be written back.
 */
public class ShapeObject extends Shape {

    /** the OBJ type and OfficeArt shape type of each kind: rectangle, ellipse, line, text box */
    private static final short[] OBJECT_TYPES = { 2, 3, 1, 6 };
    private static final int[] SHAPE_TYPES = { 1, 3, 20, 202 };

    private String rawXml;

    /** a shape of kind (0 rectangle, 1 ellipse, 2 line, 3 text box, 19 another) at the cells of anchor */
    public ShapeObject(DrawingContainer drawing, ClientAnchor anchor, short kind)
    {
        super(kind >= 0 && kind < 4 ? OBJECT_TYPES[kind] : 30, kind >= 0 && kind < 4 ? SHAPE_TYPES[kind] : 1, null);
        this.kind = kind;
        setAnchor(new EmbeddedObject(anchor.getFromRow(), anchor.getFromColumn(), anchor.getToRow(), anchor.getToColumn()));
    }

    /**
     * An auto shape added to a sheet: its kind is that of its shape type (another for types other
     * than the four), and it is written from the model.
     */
    public ShapeObject(short objectType, int shapeType, ObjectData anchor)
    {
        super(objectType, shapeType, anchor);
        kind = 19;
        for (int i = 0; i < SHAPE_TYPES.length; i++)
            if (SHAPE_TYPES[i] == shapeType)
                kind = i;
        pictureFlag = Boolean.TRUE;
    }

    /** a text box starts with an empty text, so that its text body is written */
    public void initialize()
    {
        if (kind == 3 && text == null)
            text = new TextInfo(new com.selnotia.model.TextContent());
    }

    /** the shape's XML as the drawing part held it, or null */
    public String getRawXml()
    {
        return rawXml;
    }

    public void setRawXml(String rawXml)
    {
        this.rawXml = rawXml;
    }
}
