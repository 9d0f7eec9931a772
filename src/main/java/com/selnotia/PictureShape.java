/*
 * Passes its drawing-object row and shape type straight to ShapeObj.
 */
package com.selnotia;

import com.selnotia.ss.RowAccessor;

/**
 * A picture on a sheet as the book hands it out.
 */
public class PictureShape extends ShapeObj {

    PictureShape(RowAccessor grObject, short shapeType) {
        super(grObject, shapeType);
    }
}
