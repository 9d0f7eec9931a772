/*
 * Holds an immutable row-and-column pair with value equality, so it can serve as a hash key.
 */
package com.selnotia.util;

/**
 * The position of a cell: a zero-based row and column.
 */
public final class CellIndex {
    public final int row;
    public final int col;

    public CellIndex(int row, int col) {
        this.row = row;
        this.col = col;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CellIndex && ((CellIndex) other).row == row && ((CellIndex) other).col == col;
    }

    @Override
    public int hashCode() {
        // Equal positions always give equal hashes, as equals requires.
        return row * 16411 + col;
    }
}
