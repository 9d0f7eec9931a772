/*
 * Steps a cursor over every cell of a sheet's used area, forwards row by row or backwards from the
 * last cell. Each cell whose type the CellTypeUtil criteria match is written into the shared
 * target as a single cell. accept starts a sheet and finds the first match, and each later hasMore
 * call resumes from the cursor.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.WorksheetImpl;

/**
 * Walks the used cells of one sheet, row by row, stopping at the cells whose type the criteria
 * accept; each stop is written to the target range as a single cell.
 */
class SheetCriteria {
    private final CellTypeUtil criteria = new CellTypeUtil();
    private final RowTarget target;
    private WorksheetImpl sheet;
    private boolean forward;
    private int rowCount;
    private int columnCount;
    private int row;
    private int col;

    SheetCriteria(RowTarget target) {
        this.target = target;
    }

    WorksheetImpl getSheet() {
        return sheet;
    }

    CellTypeUtil getCriteria() {
        return criteria;
    }

    /** Rows of the used area of the sheet being searched. */
    int getRowCount() {
        return rowCount;
    }

    /** Columns of the used area of the sheet being searched. */
    int getColumnCount() {
        return columnCount;
    }

    /**
     * Starts on a sheet, before its first cell (or after its last when going backwards), and moves
     * to the first accepted cell.
     * @return false if the sheet holds no accepted cell.
     */
    boolean accept(WorksheetImpl sheet, boolean forward) {
        this.sheet = sheet;
        this.forward = forward;
        // The used area runs from 0 to the sheet's last row and column, so a sheet whose last
        // column is 4 gets 5 columns.
        rowCount = sheet.getLastRow() + 1;
        columnCount = sheet.getLastCol() + 1;
        if (forward) {
            // Column -1 makes the first step land on (0, 0); going backwards, column columnCount
            // makes it land on the last cell.
            row = 0;
            col = -1;
        } else {
            row = rowCount - 1;
            col = columnCount;
        }
        return hasMore();
    }

    /**
     * Moves to the next accepted cell of the sheet.
     * @return false when the sheet has none left.
     */
    boolean hasMore() {
        if (sheet == null) {
            return false;
        }
        while (step()) {
            if (criteria.matches(sheet.getType(row, col))) {
                target.setCell(row, col);
                return true;
            }
        }
        // With the sheet dropped, every later hasMore returns false until accept starts a sheet
        // again.
        sheet = null;
        return false;
    }

    private boolean step() {
        if (forward) {
            if (++col >= columnCount) {
                col = 0;
                row++;
            }
            // With no columns no cell is ever visited, even though each step still moves the row.
            return row < rowCount && columnCount > 0;
        }
        if (--col < 0) {
            col = columnCount - 1;
            row--;
        }
        return row >= 0 && columnCount > 0;
    }
}
