/*
 * Finds the drawing object placed wholly inside one cell and converts its horizontal extent into
 * twips. at() scans the sheet's objectList in order. It returns the first shape that is not
 * deleted, has an anchor and object info, and whose anchor starts and ends in that cell.
 */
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

    /**
     * The object drawn inside cell (row, col) of the sheet: a drawing object whose anchor starts
     * and ends in that cell, with the room it takes there; null when the cell holds none.
     */
    public static CellObject at(WorksheetImpl sheet, int row, int col)
    {
        for (int i = 0; i < sheet.objectList.size(); i++)
        {
            com.selnotia.drawing.Shape shape = (com.selnotia.drawing.Shape) sheet.objectList.get(i);
            if (shape == null || shape.isDeleted() || shape.getAnchor() == null || shape.getObjectInfo() == null)
                continue;
            com.selnotia.drawing.ObjectData anchor = shape.getAnchor();
            if (anchor.getFirstRow() != row || anchor.getLastRow() != row || anchor.getFirstColumn() != col
                    || anchor.getLastColumn() != col)
                continue;
            // column widths are in 1/256 of a 7-pixel character at 96 dpi, anchor offsets in 1/1024
            // of the column; a pixel is 15 twips
            double columnPixels = sheet.colInfos.getSize(col) * 7.0 / 256.0;
            // A last offset before the first one gives zero width rather than a negative one.
            double share = Math.max(0, anchor.getLastColumnOffset() - anchor.getFirstColumnOffset()) / 1024.0;
            return new CellObject(shape.getObjectInfo().type, (int) Math.round(columnPixels * share * 15.0));
        }
        return null;
    }
}
