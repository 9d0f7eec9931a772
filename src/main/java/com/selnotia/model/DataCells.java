/*
 * Stores cells in three growable arrays, one per dimension, with count one past the highest point
 * index ever set in any dimension. cellAt checks its bounds and returns null outside them, while
 * setCell grows the array of its dimension. clear drops all cells and resets count; the fixed flag
 * is separate and survives clear.
 */
package com.selnotia.model;

import com.selnotia.util.ComplexCell;

/**
 * The values of a chart data source by dimension (0 values, 1 categories, 2 sizes) and point;
 * fixed cells were given literally rather than read from a sheet.
 */
public class DataCells {
    private ComplexCell[][] cells = new ComplexCell[3][0];
    private int count;
    private boolean fixed;

    public int getCount() {
        return count;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /** The cell of a dimension at a point, null when there is none. */
    public ComplexCell cellAt(int dimension, int index) {
        // Out-of-range dimensions or indexes give null rather than throwing.
        if (dimension < 0 || dimension >= cells.length || index < 0 || index >= cells[dimension].length)
            return null;
        return cells[dimension][index];
    }

    public void setCell(int dimension, int index, ComplexCell cell) {
        if (index >= cells[dimension].length)
            cells[dimension] = java.util.Arrays.copyOf(cells[dimension], Math.max(index + 1, cells[dimension].length * 2));
        cells[dimension][index] = cell;
        // Count is shared by the dimensions: setting dimension 1 at index 9 makes count 10 even
        // when dimension 0 has fewer cells.
        count = Math.max(count, index + 1);
    }

    public void clear() {
        cells = new ComplexCell[3][0];
        count = 0;
    }
}
