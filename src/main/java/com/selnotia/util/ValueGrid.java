/*
 * Keeps a column-major array of cached cell values, which resize rebuilds while keeping the part
 * that overlaps the new size.
 */
package com.selnotia.util;

/**
 * A grid of cached cell values, column by column: <code>cells[column][row]</code>. Every cell of
 * the grid exists; a cell never given a value is empty.
 */
public class ValueGrid {

    public ComplexCell[][] cells = new ComplexCell[0][0];

    public ValueGrid()
    {
    }

    /**
     * Gives the grid <code>columns</code> columns of <code>rows</code> rows. Values inside both
     * sizes stay; new cells are empty.
     */
    public void resize(int columns, int rows)
    {
        ComplexCell[][] grown = new ComplexCell[columns][rows];
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                // Going from 2 columns of 3 rows to 3 columns of 2 rows keeps rows 0 and 1 of
                // columns 0 and 1, drops row 2, and fills column 2 with new empty cells.
                grown[c][r] = c < cells.length && r < cells[c].length ? cells[c][r] : new ComplexCell();
            }
        }
        cells = grown;
    }
}
