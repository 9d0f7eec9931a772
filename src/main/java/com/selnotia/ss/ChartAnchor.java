/*
 * Wraps a drawing object's anchor data so a chart can read its corners as left, top, right and
 * bottom. Each corner is a column or row number plus the fraction into that cell.
 */
package com.selnotia.ss;

import com.selnotia.drawing.ObjectData;

/**
 * Where a chart sits on a sheet: its corners as column and row positions (the whole part the
 * cell, the fraction the offset into it).
 */
public class ChartAnchor extends EmbeddedObject {

    public ChartAnchor(ObjectData data)
    {
        super(data);
    }

    public double getLeft()
    {
        return getX1();
    }

    public double getTop()
    {
        return getY1();
    }

    public double getRight()
    {
        return getX2();
    }

    public double getBottom()
    {
        return getY2();
    }
}
