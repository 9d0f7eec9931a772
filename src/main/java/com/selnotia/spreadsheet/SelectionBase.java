/*
 * Keeps a list of distinct sheets and a set of selected areas, and calls the subclass's
 * flushIfIdle whenever either changes. Readers bracket their work with beginAccess and endAccess.
 * A change made inside such a bracket only marks the selection as changed, and the flush runs
 * once, when the outermost endAccess brings the depth back to 0.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.LockingContext;
import com.selnotia.util.SharedContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a selection and the areas selected on each of them. Changes made while the
 * selection is being read are flushed once the outermost read ends.
 */
public abstract class SelectionBase extends SharedContainer {
    private final LockingContext lockingContext;
    private final List<WorksheetImpl> sheets = new ArrayList<>();
    private final com.selnotia.ss.Selection areas = new com.selnotia.ss.Selection(null);
    /**
     * The number of beginAccess calls not yet matched by endAccess.
     */
    private int accessDepth;
    /**
     * Set by a change made while accessDepth is above 0, and cleared by the flush in endAccess.
     */
    private boolean changed;

    protected SelectionBase(LockingContext lockingContext) {
        this.lockingContext = lockingContext;
    }

    protected SelectionBase(SelectionBase other, CopyContext context) {
        this.lockingContext = other.lockingContext;
    }

    public LockingContext getLockingContext() {
        return lockingContext;
    }

    @Override
    protected void copyFromBase(Const source, CopyContext context) {
        SelectionBase other = (SelectionBase) source;
        sheets.clear();
        sheets.addAll(other.sheets);
        areas.copyFrom(other.areas);
        changed();
    }

    /** Resets what is derived from the sheets and areas, unless a batch of changes is open. */
    protected abstract void flushIfIdle();

    /** Applies a change that waits. */
    protected abstract void flushPending();

    public void addSheet(WorksheetImpl sheet) {
        // A sheet already in the list is ignored and reports no change.
        if (!sheets.contains(sheet)) {
            sheets.add(sheet);
            changed();
        }
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public WorksheetImpl getSheet(int index) {
        return sheets.get(index);
    }

    public void addArea(CellRange area) {
        areas.addSelection(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
        changed();
    }

    public int getAreaCount() {
        return areas.getRangeCount();
    }

    public RowTarget getArea(int index) {
        // Each call builds a new RowTarget, so changing it leaves the selection unchanged;
        // copyArea fills a range the caller owns instead.
        return new RowTarget(areas.getRange(index));
    }

    public void copyArea(int index, CellRange target) {
        target.set(areas.getRange(index));
    }

    public void beginAccess() {
        accessDepth++;
    }

    public void endAccess() {
        // Only the call that brings the depth back to 0 flushes, and only when something changed
        // inside the bracket.
        if (--accessDepth == 0 && changed) {
            changed = false;
            flushIfIdle();
        }
    }

    private void changed() {
        if (accessDepth > 0) {
            changed = true;
        } else {
            flushIfIdle();
        }
    }
}
