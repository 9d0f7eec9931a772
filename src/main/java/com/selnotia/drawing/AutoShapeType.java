/*
 * Pairs an OfficeArt shape type with the OBJ type written for it, and derives the OBJ type from
 * the shape type when only that is given. The static PRESETS table links shape types to preset
 * geometry names in both directions by linear search, so each lookup costs at most one pass over
 * its 31 rows.
 */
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
        // Example: shape type 3 (preset "ellipse") gets object type 3, while 5 (preset "triangle")
        // falls to the default 30.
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

    /** OfficeArt shape types and the names of the preset geometries that draw them in a drawing part */
    private static final Object[][] PRESETS = {
            {1, "rect"}, {2, "roundRect"}, {3, "ellipse"}, {4, "diamond"}, {5, "triangle"}, {6, "rtTriangle"},
            {7, "parallelogram"}, {8, "trapezoid"}, {9, "hexagon"}, {10, "octagon"}, {11, "plus"}, {12, "star5"},
            {13, "rightArrow"}, {15, "homePlate"}, {16, "cube"}, {19, "arc"}, {20, "line"}, {21, "plaque"}, {22, "can"},
            {23, "donut"}, {55, "chevron"}, {56, "pentagon"}, {66, "leftArrow"}, {67, "downArrow"}, {68, "upArrow"},
            {73, "lightningBolt"}, {74, "heart"}, {96, "smileyFace"}, {183, "sun"}, {184, "moon"}, {202, "rect"}};

    /** the preset geometry of an OfficeArt shape type, or null for one without a preset */
    public static String presetName(int shapeType)
    {
        // Returns the first matching row; 75 and any other type absent from the table give null.
        for (Object[] preset : PRESETS)
            if ((Integer) preset[0] == shapeType)
                return (String) preset[1];
        return null;
    }

    /** the OfficeArt shape type of a preset geometry, or -1 for an unknown one */
    public static short shapeTypeOf(String preset)
    {
        // Both 1 and 202 map to "rect" and the search stops at the first row, so
        // shapeTypeOf("rect") gives 1, never 202; a null preset matches no row and gives -1.
        for (Object[] p : PRESETS)
            if (p[1].equals(preset))
                return (short) (int) (Integer) p[0];
        return -1;
    }

    /** line, rectangle, oval, arc, text box and picture frame have objects of their own; others are OfficeArt objects */
    static short objectTypeOf(short shapeType)
    {
        // Only shape types 20, 1, 3, 19, 202 and 75 get an object type of their own; every other
        // value, negative ones included, gives 30.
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
