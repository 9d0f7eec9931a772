/*
 * Records the settings for drawing a block of rows and columns, and in init measures the block's
 * pixel size through the view's computeSize. The size is reset to zero on every call and stays
 * zero when there is nothing to measure.
 */
package com.selnotia.ss;

/**
 * What is needed to draw a block of a sheet for printing or as an image: the rows and columns
 * asked for, whether it is printed, with gridlines and headings, and the size it takes.
 */
public class RenderInfo
{
    public int rowCount;
    public int colCount;
    public boolean printing;
    public boolean gridlines;
    public boolean headings;
    public WorkbookSheet view;
    /** Pixels the block takes at the view's zoom, from its active cell. */
    public int width;
    public int height;

    /**
     * Sets the block up: <code>rows[0]</code> and <code>cols[0]</code> hold how many rows and
     * columns it has, counted from the view's active cell.
     */
    public void init(int[] rows, int[] cols, boolean printing, boolean gridlines, boolean headings, WorkbookSheet view)
    {
        rowCount = rows[0];
        colCount = cols[0];
        this.printing = printing;
        this.gridlines = gridlines;
        this.headings = headings;
        this.view = view;
        width = height = 0;
        // No sheet, or a row or column count of zero or less, leaves width and height at 0.
        if (view.getSheet() != null && rowCount > 0 && colCount > 0)
        {
            // The block starts at the view's top row and left column: three rows from row 10 and
            // two columns from column 4 span rows 10 to 12 and columns 4 to 5.
            int row = view.getTopRow(), col = view.getLeftCol();
            com.selnotia.graphics.Box box = new com.selnotia.graphics.Box();
            view.computeSize(row, col, row + rowCount - 1, col + colCount - 1, box);
            width = box.width();
            height = box.height();
        }
    }
}
