package com.selnotia.ss;

import com.selnotia.drawing.Shape;

/**
 * A drawing object of a sheet as the sheet lists it: its shape, and the next object of the sheet
 * in id order.
 */
public class GraphicObject {

    private final WorksheetImpl sheet;
    private final Shape shape;

    public GraphicObject(WorksheetImpl sheet, Shape shape)
    {
        this.sheet = sheet;
        this.shape = shape;
    }

    public Shape getShape()
    {
        return shape;
    }

    public short getObjectType()
    {
        return shape.info.type;
    }

    /** the next object of the sheet that is not deleted, or null */
    public GraphicObject next()
    {
        return sheet.getNextGRObject(shape.info.id);
    }
}
