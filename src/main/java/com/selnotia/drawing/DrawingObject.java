package com.selnotia.drawing;

/**
 * A drawing object as a sheet's object list tells them apart: its kind, an auto shape, chart,
 * picture, comment or form control.
 */
public abstract class DrawingObject extends com.selnotia.render.CellModel {

    public static final short KIND_SHAPE = 1;
    public static final short KIND_CHART = 2;
    public static final short KIND_PICTURE = 3;
    public static final short KIND_COMMENT = 4;
    public static final short KIND_CONTROL = 5;

    /** the kind of the object (KIND_*) */
    public short type;

    /** only shapes are drawing objects */
    DrawingObject()
    {
    }

    /** the kind of an object of the OBJ type objectType */
    public static short kindOf(short objectType)
    {
        switch (objectType) {
            case 5:
                return KIND_CHART;
            case 8:
                return KIND_PICTURE;
            case 25:
                return KIND_COMMENT;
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
                return KIND_CONTROL;
            default:
                return KIND_SHAPE;
        }
    }
}
