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

    /** whether a sheet can add objects of the type, 0 to 7 */
    public static boolean isSupportedType(short type)
    {
        return type >= 0 && type <= 7;
    }

    public Shape getShape()
    {
        return shape;
    }

    /**
     * the type of the object in the numbering addGRObject takes (4 is a chart, 7 a picture), or -1
     * for objects of a kind addGRObject does not add
     */
    public short getObjectType()
    {
        switch (shape.info.type) {
            case 2:
                return 0;
            case 0:
                return 1;
            case 1:
                return 2;
            case ChartModel.OBJECT_TYPE:
                return 4;
            case 3:
                return 5;
            case Shape.OBJ_PICTURE:
                return 7;
            default:
                return -1;
        }
    }

    /** the next object of the sheet that is not deleted, or null */
    public GraphicObject next()
    {
        return sheet.getNextGRObject(shape.info.id);
    }
}
