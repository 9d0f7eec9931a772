/*
 * Keeps one bounding block of cells that need redrawing, widened by each invalidate and read with
 * isDirty. reset marks everything drawn as up to date, and clear marks every cell. All methods are
 * synchronized, so a check always sees a whole block.
 */
package com.selnotia.graphics;

/**
 * What a book's views share for drawing: the region of cells whose drawn form is out of date
 * since the last reset, as a bounding block of rows and columns.
 */
public class RenderSettings {

    private int firstRow;
    private int firstCol;
    private int lastRow;
    private int lastCol;
    private boolean dirty;

    public RenderSettings()
    {
    }

    /**
     * marks rows row1 to row2 and columns col1 to col2 as out of date
     */
    public synchronized void invalidate(int row1, int col1, int row2, int col2)
    {
        // After a reset the old bounds are dropped and the new block replaces them; otherwise the
        // block grows. invalidate(5,2,3,4) and then (10,1,10,1) give rows 3..10 and columns 1..4.
        if(!dirty)
        {
            firstRow = Math.min(row1, row2);
            lastRow = Math.max(row1, row2);
            firstCol = Math.min(col1, col2);
            lastCol = Math.max(col1, col2);
            dirty = true;
        } else
        {
            firstRow = Math.min(firstRow, Math.min(row1, row2));
            lastRow = Math.max(lastRow, Math.max(row1, row2));
            firstCol = Math.min(firstCol, Math.min(col1, col2));
            lastCol = Math.max(lastCol, Math.max(col1, col2));
        }
    }

    /**
     * whether the cell must be drawn again
     */
    public synchronized boolean isDirty(int row, int col)
    {
        return dirty && row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
    }

    /**
     * everything drawn is up to date
     */
    public synchronized void reset()
    {
        // The bounds stay but are ignored until the next invalidate replaces them.
        dirty = false;
    }

    /**
     * nothing drawn can be trusted any more
     */
    public synchronized void clear()
    {
        firstRow = 0;
        firstCol = 0;
        lastRow = Integer.MAX_VALUE;
        lastCol = Integer.MAX_VALUE;
        dirty = true;
    }
}
