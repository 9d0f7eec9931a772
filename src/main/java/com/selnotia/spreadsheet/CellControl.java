/*
 * Builds cell controls on ChartSheetNode. It adds a sheet accessor, an attachment test, a move of
 * the start cell, a lookup of the control's copy, and the abstract handleEdit that each control
 * implements to take or refuse a typed entry.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;

/**
 * A control over cells of a sheet, kept in the sheet's spatialIndex: an entry typed into one of
 * its cells goes to the control, which may take it in place of the cell.
 */
public abstract class CellControl extends ChartSheetNode {
    /** The kind that controls are filed under in the sheet's spatialIndex. */
    protected static final SheetNode.Variant objectType = new SheetNode.Variant();

    protected CellControl(WorksheetImpl sheet, int row1, int col1, int row2, int col2, SheetNode.Variant kind, int flags) {
        super(sheet, row1, col1, row2, col2, kind, flags);
    }

    public WorksheetImpl getOwnerSheet() {
        return getWorkbook();
    }

    /** Whether the control is in its sheet's spatialIndex. */
    public boolean isAttached() {
        return isListening();
    }

    /** Moves the control so that it starts at (row, col), keeping its size. */
    public void moveTo(int row, int col) {
        setRowIndex(row);
        setColumnIndex(col);
    }

    /** The counterpart of this control in the copy made in <code>cxt</code>. */
    public ChartSheetNode findCopy(CopyContext cxt) {
        // The result of duplicate(cxt) is cast to ChartSheetNode, so anything else it returned
        // would raise ClassCastException here.
        return (ChartSheetNode) duplicate(cxt);
    }

    /**
     * Takes the entry typed into (row, col); false when the control leaves it to the cell.
     */
    public abstract boolean handleEdit(int row, int col, CellInput input, boolean imm) throws InvalidArgumentException;
}
