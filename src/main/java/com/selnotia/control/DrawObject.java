package com.selnotia.control;

/**
 * An object drawn over the cells of a sheet, such as a picture, a chart or a control.
 */
public interface DrawObject
{
    /** The kind of object (a drawing object type code). */
    int getObjectType();
}
