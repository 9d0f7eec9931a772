/*
 * Walks the existing cells of a rectangular block for callers such as the conditional functions.
 * setRange clips the block to the sheet's last row and column and moves to the first cell. Each
 * advance then reads cells through the evaluator row by row, left to right, and skips positions
 * where readCell gives null. The public curCell, curRow and curCol form the shared cursor, and a
 * null curCell marks the end.
 */
package com.selnotia.formula;

import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ComplexCell;

/**
 * Walks the cells that exist in a block of a sheet, row by row, for the conditional functions.
 * Cells that do not exist are skipped; the walk stays within the used part of the sheet.
 */
public class RangeEnumerator {

    private final Evaluator evaluator;
    private WorksheetImpl sheet;
    private int lastRow;
    private int firstCol;
    private int lastCol;

    /** The current cell and its position. */
    public ComplexCell curCell;
    public int curRow;
    public int curCol;

    public RangeEnumerator(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Starts a walk over rows row1 to row2 and columns col1 to col2 and moves to the first cell
     * that exists.
     */
    public void setRange(WorksheetImpl sheet, int row1, int col1, int row2, int col2) {
        this.sheet = sheet;
        this.firstCol = col1;
        this.curRow = row1;
        // curCol starts one before col1 because advance increments before it reads; after each row
        // it is reset the same way.
        this.curCol = col1 - 1;
        // A null sheet gives lastRow -1, so advance ends at once and hasCurrent is false.
        this.lastRow = sheet == null ? -1 : Math.min(row2, sheet.getLastRow());
        this.lastCol = sheet == null ? -1 : Math.min(col2, sheet.getLastCol());
        this.curCell = null;
        advance();
    }

    /** True while the walk stands on a cell. */
    public boolean hasCurrent() {
        return curCell != null;
    }

    /**
     * Moves to the next cell that exists; false at the end of the block.
     */
    public boolean advance() {
        while (curRow <= lastRow) {
            while (++curCol <= lastCol) {
                ComplexCell cell = evaluator.readCell(sheet, curRow, curCol);
                if (cell != null) {
                    curCell = cell;
                    return true;
                }
            }
            curRow++;
            curCol = firstCol - 1;
        }
        curCell = null;
        return false;
    }
}
