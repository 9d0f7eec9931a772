package com.selnotia.ss;

import com.selnotia.util.InvalidArgumentException;

/**
 * The cells selected in one pane of a sheet view: one or more ranges, the active range among
 * them and the active cell, which lies in the active range.
 */
public class Selection
{
    /** The active cell of a selection. */
    public static final class Anchor
    {
        private final Selection owner;

        Anchor(Selection owner)
        {
            this.owner = owner;
        }

        public int getRow()
        {
            return owner.activeRow;
        }

        public int getCol()
        {
            return owner.activeCol;
        }
    }

    private final SheetWindowView view;
    private CellRange[] ranges = new CellRange[1];
    private int count;
    private int activeRange;
    private int activeRow;
    private int activeCol;
    private final Anchor anchor = new Anchor(this);
    /** Counts the changes, so a painter can tell whether what it shows is still current. */
    private int version;
    private com.selnotia.drawing.ShapeSelection shapeSelection;

    public Selection(SheetWindowView view)
    {
        this.view = view;
    }

    public int getRangeCount()
    {
        return count;
    }

    public CellRange getRange(int i)
    {
        return ranges[i];
    }

    public int getActiveRangeIndex()
    {
        return activeRange;
    }

    public int getActiveRow()
    {
        return activeRow;
    }

    public int getActiveColumn()
    {
        return activeCol;
    }

    public Anchor getAnchor()
    {
        return anchor;
    }

    public int getVersion()
    {
        return version;
    }

    /** Selects the one cell (row, col) and makes it active. */
    public void setActiveCell(int row, int col)
    {
        count = 0;
        add(new CellRange(row, col));
        activeRange = 0;
        activeRow = row;
        activeCol = col;
        invalidate();
    }

    /** Selects cell (row, col) of the sheet, checking that the sheet has such a cell. */
    public void select(WorksheetImpl sheet, int row, int col) throws InvalidArgumentException
    {
        if (sheet == null || row < 0 || row > CellRange.MAX_ROW || col < 0 || col > CellRange.MAX_COL)
            throw new InvalidArgumentException("InvalidArgument");
        setActiveCell(row, col);
    }

    /** Selects the ranges of a resolved reference; the active cell is the first cell of the first range. */
    public void selectEntry(SheetAreas entry) throws InvalidArgumentException
    {
        if (entry.getCount() == 0)
            throw new InvalidArgumentException("InvalidArgument");
        count = 0;
        for (int i = 0; i < entry.getCount(); i++)
            add(entry.getRange(i));
        activeRange = 0;
        activeRow = ranges[0].getFirstRow();
        activeCol = ranges[0].getFirstCol();
        invalidate();
    }

    /**
     * Adds the range (row1, col1) to (row2, col2) to the selection and keeps the active cell;
     * a range holding the active cell takes the place of the one cell setActiveCell selected.
     */
    public void addSelection(int row1, int col1, int row2, int col2)
    {
        CellRange range = new CellRange(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
        boolean holdsActive = range.getFirstRow() <= activeRow && activeRow <= range.getLastRow()
                && range.getFirstCol() <= activeCol && activeCol <= range.getLastCol();
        if (holdsActive && count == 1 && ranges[0].getFirstRow() == activeRow && ranges[0].getLastRow() == activeRow
                && ranges[0].getFirstCol() == activeCol && ranges[0].getLastCol() == activeCol)
            count = 0;
        add(range);
        if (holdsActive)
            activeRange = count - 1;
        invalidate();
    }

    /** Selects the one range (row1, col1) to (row2, col2) with its first cell active. */

    public void selectRange(int row1, int col1, int row2, int col2)
    {
        count = 0;
        add(new CellRange(row1, col1, row2, col2));
        activeRange = 0;
        activeRow = row1;
        activeCol = col1;
        invalidate();
    }

    private void add(CellRange range)
    {
        if (count == ranges.length)
            ranges = java.util.Arrays.copyOf(ranges, count * 2);
        ranges[count++] = new CellRange(range);
    }

    /** Takes over the ranges and the active cell of another selection. */
    public void copyFrom(Selection other)
    {
        ranges = new CellRange[Math.max(1, other.count)];
        count = 0;
        for (int i = 0; i < other.count; i++)
            add(other.ranges[i]);
        activeRange = other.activeRange;
        activeRow = other.activeRow;
        activeCol = other.activeCol;
        invalidate();
    }

    /** Keeps the ranges and the active cell within the cells a sheet has. */
    public void refresh()
    {
        for (int i = 0; i < count; i++)
        {
            CellRange r = ranges[i];
            r.set(clampRow(r.getFirstRow()), clampCol(r.getFirstCol()), clampRow(r.getLastRow()), clampCol(r.getLastCol()));
        }
        if (activeRange >= count)
            activeRange = 0;
        activeRow = clampRow(activeRow);
        activeCol = clampCol(activeCol);
        invalidate();
    }

    private static int clampRow(int row)
    {
        return Math.max(0, Math.min(row, CellRange.MAX_ROW));
    }

    private static int clampCol(int col)
    {
        return Math.max(0, Math.min(col, CellRange.MAX_COL));
    }

    /** true when shapes are selected instead of cells */
    public boolean hasShapeSelection()
    {
        return shapeSelection != null && !shapeSelection.isEmpty();
    }

    /** The shapes selected in this pane, made empty on first use. */
    public com.selnotia.drawing.ShapeSelection getShapeSelection()
    {
        if (shapeSelection == null)
            shapeSelection = new com.selnotia.drawing.ShapeSelection();
        return shapeSelection;
    }

    /** Drops every range; the active cell stays. */
    public void clear()
    {
        count = 0;
        activeRange = 0;
        invalidate();
    }

    /** Marks what is shown of this selection as out of date. */
    public void invalidate()
    {
        version++;
    }
}
