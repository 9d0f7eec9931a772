/*
 * Passes the drawing-object row and the control type to ShapeObj, in the slot where the other
 * shapes pass their shape type.
 */
package com.selnotia;

import com.selnotia.ss.RowAccessor;

/**
 * A form control on a sheet (button, check box, option button ...) as the book hands it out, with
 * its control type.
 */
public class FormControlShape extends ShapeObj {

    FormControlShape(RowAccessor grObject, short controlType) {
        super(grObject, controlType);
    }
}
