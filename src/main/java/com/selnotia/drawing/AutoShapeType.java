package com.selnotia.drawing;

/**
 * The kind of shape a sheet's drawing layer adds: its OfficeArt shape type (MSOSPT) and the type of
 * the object (OBJ) that goes with it.
 */
public class AutoShapeType {

    private final short shapeType;
    private final short objectType;

    /** a shape of the OfficeArt shape type shapeType, with the object type that draws it */
    public AutoShapeType(short shapeType)
    {
        this(shapeType, objectTypeOf(shapeType));
    }

    public AutoShapeType(short shapeType, short objectType)
    {
        this.shapeType = shapeType;
        this.objectType = objectType;
    }

    public short getShapeType()
    {
        return shapeType;
    }

    public short getObjectType()
    {
        return objectType;
    }

    /** line, rectangle, oval, arc, text box and picture frame have objects of their own; others are OfficeArt objects */
    static short objectTypeOf(short shapeType)
    {
        switch (shapeType) {
            case 20:
                return 1;
            case 1:
                return 2;
            case 3:
                return 3;
            case 19:
                return 4;
            case 202:
                return 6;
            case 75:
                return Shape.OBJ_PICTURE;
            default:
                return 30;
        }
    }
}
