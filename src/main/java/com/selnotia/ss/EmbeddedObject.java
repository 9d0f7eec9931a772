/*
 * Stores a drawing anchor as whole cells plus offsets into them. setBounds and setPosition convert
 * fractional column and row positions into that form, with column fractions in 1024ths and row
 * fractions in 256ths. reset copies the cells and offsets of another ObjectData, and attach clamps
 * the corners to a context's last row and column. The X and Y getters read the corners back
 * through AnchorBounds.
 */
package com.selnotia.ss;

import com.selnotia.drawing.ObjectContext;
import com.selnotia.drawing.ObjectData;

/**
 * Where an embedded drawing object sits on a sheet: the cells of its corners, the offsets into
 * those cells (in 1/1024 of a column width and 1/256 of a row height), and whether it moves
 * (autoLoad) and sizes (linked) with the cells.
 */
public class EmbeddedObject implements ShapeAnchor {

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

    /** an anchor on cell A1, to be placed with setBounds */
    public EmbeddedObject()
    {
    }

    /**
     * places the corners at column and row positions: the whole part is the cell, the fraction the
     * offset into it (1.5 is halfway into the second column or row)
     */
    public void setBounds(double left, double top, double right, double bottom)
    {
        // Column fractions use 1024 parts and row fractions 256: left 2.25 gives column 2 with
        // offset 256, and top 3.5 gives row 3 with offset 128.
        firstColumn = (int) Math.floor(left);
        firstColumnOffset = offset(left, 1024);
        firstRow = (int) Math.floor(top);
        firstRowOffset = offset(top, 256);
        lastColumn = (int) Math.floor(right);
        lastColumnOffset = offset(right, 1024);
        lastRow = (int) Math.floor(bottom);
        lastRowOffset = offset(bottom, 256);
    }

    /** places the corners at column and row positions, as setBounds does */
    public void setPosition(double x1, double y1, double x2, double y2)
    {
        setBounds(x1, y1, x2, y2);
    }

    /** the column position of the left edge */
    public double getX1()
    {
        // Each getter builds a new AnchorBounds from the current fields, so the result follows
        // later changes to the anchor.
        return new AnchorBounds(this).left();
    }

    public double getY1()
    {
        return new AnchorBounds(this).top();
    }

    public double getX2()
    {
        return new AnchorBounds(this).right();
    }

    public double getY2()
    {
        return new AnchorBounds(this).bottom();
    }

    private static short offset(double position, int units)
    {
        // The offset is capped at units minus 1, so a fraction that rounds up to a whole unit
        // stays in its cell: 0.9999 of a column gives 1023, not 1024. Negative positions floor
        // downward, so -0.25 gives cell -1 with offset 768.
        return (short) Math.min(units - 1, Math.round((position - Math.floor(position)) * units));
    }

    /** an anchor at the cells and offsets of data */
    public EmbeddedObject(ObjectData data)
    {
        reset(data);
    }

    /** moves this anchor to the cells and offsets of data */
    public void reset(ObjectData data)
    {
        firstRow = data.getFirstRow();
        firstColumn = data.getFirstColumn();
        lastRow = data.getLastRow();
        lastColumn = data.getLastColumn();
        // The offsets are narrowed to short, matching the fields.
        firstRowOffset = (short) data.getFirstRowOffset();
        firstColumnOffset = (short) data.getFirstColumnOffset();
        lastRowOffset = (short) data.getLastRowOffset();
        lastColumnOffset = (short) data.getLastColumnOffset();
        // autoLoad and linked are taken only from another EmbeddedObject; other data leaves them
        // as they were, which is false after the constructor.
        if (data instanceof EmbeddedObject) {
            autoLoad = ((EmbeddedObject) data).autoLoad;
            linked = ((EmbeddedObject) data).linked;
        }
    }

    public void setFirstRow(int firstRow)
    {
        this.firstRow = firstRow;
    }

    public void setFirstCol(int firstColumn)
    {
        this.firstColumn = firstColumn;
    }

    public void setLastRow(int lastRow)
    {
        this.lastRow = lastRow;
    }

    public void setLastCol(int lastColumn)
    {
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
        // A corner past the last row moves to that row with offset 255, its far edge; columns use
        // 1023. With maxRow 100, lastRow 150 becomes row 100 at offset 255. Corners in range are
        // left alone, and nothing is clamped below zero.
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
