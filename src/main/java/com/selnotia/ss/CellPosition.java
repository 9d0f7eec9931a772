/*
 * Holds a fixed row and column pair; both are final, set only by the constructor, with no range
 * check.
 */
package com.selnotia.ss;

/**
 * A cell of a sheet given by its row and column, both counted from 0.
 */
public class CellPosition {

    private final int row;
    private final int col;

    public CellPosition(int row, int col)
    {
        this.row = row;
        this.col = col;
    }

    public int getRow()
    {
        return row;
    }

    public int getCol()
    {
        return col;
    }
}
