/*
 * Passes the drawing-object row and its OfficeArt shape type straight to ShapeObj and adds nothing
 * of its own.
 */
package com.selnotia;

import com.selnotia.ss.RowAccessor;

/**
 * An auto shape on a sheet as the book hands it out, with the OfficeArt shape type it was added with.
 */
public class AutoShape extends ShapeObj {

    AutoShape(RowAccessor grObject, short shapeType) {
        super(grObject, shapeType);
    }
}
