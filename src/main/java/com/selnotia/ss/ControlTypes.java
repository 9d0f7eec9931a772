/*
 * Holds the AutoShapeType constants that drawing code passes when it adds form controls; the
 * private constructor keeps the class from being instanced.
 */
package com.selnotia.ss;

import com.selnotia.drawing.AutoShapeType;

/**
 * Kinds of form controls that a sheet's drawing layer adds.
 */
public final class ControlTypes {

    /** a form control, made as a button (OBJ type 7) until its control type is set */
    public static final AutoShapeType FORM_CONTROL = new AutoShapeType((short) 201, (short) 7);

    private ControlTypes()
    {
    }
}
