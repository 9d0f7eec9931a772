package com.selnotia.spreadsheet;

import com.selnotia.drawing.ShapeRecord;
import com.selnotia.ss.EmbeddedObject;

/**
 * The shape record a VML drawing gives a control: the anchor that its client data fills in, which
 * the control is then placed at.
 */
public class ShapeAnchor extends ShapeRecord implements com.selnotia.ss.ShapeAnchor {

    private final EmbeddedObject anchor = new EmbeddedObject();

    /** the anchor read so far */
    @Override
    public EmbeddedObject getAnchor()
    {
        return anchor;
    }

    /** takes the cells and offsets of read */
    public void set(com.selnotia.drawing.ObjectData read)
    {
        anchor.reset(read);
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
