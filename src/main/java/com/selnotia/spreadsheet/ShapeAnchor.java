/*
 * Gives a VML shape record the cell-anchor interface by forwarding every row, column and offset
 * getter to one EmbeddedObject the record owns, so whatever sets that object moves the position
 * the record reports.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.ShapeRecord;
import com.selnotia.ss.EmbeddedObject;

/**
 * The shape record a VML drawing gives a control before its position is read: it holds the anchor
 * the control is placed at until its style or client data places it.
 */
public class ShapeAnchor extends ShapeRecord implements com.selnotia.ss.ShapeAnchor {

    /**
     * Created with the record and never replaced; getAnchor hands out this same object, so callers
     * set the position through it.
     */
    private final EmbeddedObject anchor = new EmbeddedObject();

    /** the anchor the control is placed at */
    @Override
    public EmbeddedObject getAnchor()
    {
        return anchor;
    }

    @Override
    public int getFirstRow()
    {
        return anchor.getFirstRow();
    }

    @Override
    public int getFirstColumn()
    {
        return anchor.getFirstColumn();
    }

    @Override
    public int getLastRow()
    {
        return anchor.getLastRow();
    }

    @Override
    public int getLastColumn()
    {
        return anchor.getLastColumn();
    }

    @Override
    public int getFirstRowOffset()
    {
        return anchor.getFirstRowOffset();
    }

    @Override
    public int getFirstColumnOffset()
    {
        return anchor.getFirstColumnOffset();
    }

    @Override
    public int getLastRowOffset()
    {
        return anchor.getLastRowOffset();
    }

    @Override
    public int getLastColumnOffset()
    {
        return anchor.getLastColumnOffset();
    }
}
