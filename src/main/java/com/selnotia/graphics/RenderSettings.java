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
     * marks rows i to k and columns j to l as out of date
     */
    public synchronized void invalidate(int i, int j, int k, int l)
    {
        if(!dirty)
        {
            firstRow = Math.min(i, k);
            lastRow = Math.max(i, k);
            firstCol = Math.min(j, l);
            lastCol = Math.max(j, l);
            dirty = true;
        } else
        {
            firstRow = Math.min(firstRow, Math.min(i, k));
            lastRow = Math.max(lastRow, Math.max(i, k));
            firstCol = Math.min(firstCol, Math.min(j, l));
            lastCol = Math.max(lastCol, Math.max(j, l));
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
