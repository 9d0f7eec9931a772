package com.selnotia.ss;

import com.selnotia.control.DrawObject;

/**
 * An object shown inside a cell, such as a button or a check box, that takes room beside the
 * cell's text.
 */
public class CellObject implements DrawObject
{
    public int objectType;
    /** Room the object takes beside the text, in 1/1440 inch. */
    public int extraWidth;

    public CellObject(int objectType, int extraWidth)
    {
        this.objectType = objectType;
        this.extraWidth = extraWidth;
    }

    @Override
    public int getObjectType()
    {
        return objectType;
    }

    public int getExtraWidth()
    {
        return extraWidth;
    }
}
