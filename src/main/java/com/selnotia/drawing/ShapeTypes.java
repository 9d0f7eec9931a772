/*
 * Holds named shape types as constants; the class has no instances.
 */
package com.selnotia.drawing;

/**
 * Kinds of shapes that a sheet's drawing layer adds by name.
 */
public final class ShapeTypes {

    /** the comment of a cell: a note (OBJ type 25) drawn as a text box */
    public static final AutoShapeType COMMENT = new AutoShapeType((short) 202, NoteShape.OBJECT_TYPE);

    private ShapeTypes()
    {
    }
}
