package com.selnotia.ss;

import com.selnotia.drawing.ObjectContext;
import com.selnotia.drawing.ObjectData;

/**
 * Where an embedded drawing object sits on a sheet: the cells of its corners, the offsets into
 * those cells (in 1/1024 of a column width and 1/256 of a row height), and whether it moves
 * (autoLoad) and sizes (linked) with the cells.
 */
public class EmbeddedObject implements ObjectData {

    public boolean autoLoad;
    public boolean linked;
    private int firstRow;
    private int firstColumn;
    private int lastRow;
    private int lastColumn;
    public short firstColumnOffset;
    public short firstRowOffset;
    public short lastColumnOffset;
    public short lastRowOffset;

    public EmbeddedObject(int firstRow, int firstColumn, int lastRow, int lastColumn)
    {
        this.firstRow = firstRow;
        this.firstColumn = firstColumn;
        this.lastRow = lastRow;
        this.lastColumn = lastColumn;
    }

    public int getFirstRow()
    {
        return firstRow;
    }

    public int getFirstColumn()
    {
        return firstColumn;
    }

    public int getLastRow()
    {
        return lastRow;
    }

    public int getLastColumn()
    {
        return lastColumn;
    }

    public int getFirstRowOffset()
    {
        return firstRowOffset;
    }

    public int getFirstColumnOffset()
    {
        return firstColumnOffset;
    }

    public int getLastRowOffset()
    {
        return lastRowOffset;
    }

    public int getLastColumnOffset()
    {
        return lastColumnOffset;
    }

    /**
     * fits the anchor into the rows and columns of context: a corner past the last row or column
     * moves onto its far edge
     */
    public void attach(ObjectContext context)
    {
        if (firstRow > context.maxRow) {
            firstRow = context.maxRow;
            firstRowOffset = 255;
        }
        if (lastRow > context.maxRow) {
            lastRow = context.maxRow;
            lastRowOffset = 255;
        }
        if (firstColumn > context.maxColumn) {
            firstColumn = context.maxColumn;
            firstColumnOffset = 1023;
        }
        if (lastColumn > context.maxColumn) {
            lastColumn = context.maxColumn;
            lastColumnOffset = 1023;
        }
    }
}
