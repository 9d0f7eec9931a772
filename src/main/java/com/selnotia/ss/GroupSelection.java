/*
 * Holds one Selection and the sheets it applies to, each sheet at most once. Callers change them
 * between beginUpdate and endUpdate, which take and give back the book's lock.
 */
package com.selnotia.ss;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection of a sheet view together with the sheets it applies to: the active sheet and
 * every sheet grouped with it. Changes are made between beginUpdate and endUpdate, under the
 * book's lock.
 */
public class GroupSelection
{
    private final com.selnotia.util.Workbook environment;
    private final Selection selection = new Selection(null);
    private final List<WorksheetImpl> sheets = new ArrayList<>();
    private int updateDepth;

    public GroupSelection(com.selnotia.util.Workbook environment)
    {
        this.environment = environment;
    }

    public void beginUpdate()
    {
        if (environment != null)
            environment.lock();
        // Every beginUpdate takes the lock again, so each call needs its own endUpdate.
        updateDepth++;
    }

    public void endUpdate()
    {
        // An endUpdate without a matching beginUpdate does nothing, so the lock is released no
        // more often than it is taken.
        if (updateDepth > 0)
        {
            updateDepth--;
            if (environment != null)
                environment.unlock();
        }
    }

    public void clear()
    {
        sheets.clear();
    }

    /** Adds a sheet once; null is ignored. */
    public void add(WorksheetImpl sheet)
    {
        // Membership is tested with equals through contains.
        if (sheet != null && !sheets.contains(sheet))
            sheets.add(sheet);
    }

    /** Takes over the ranges and the active cell of <code>from</code>. */
    public void copy(Selection from, FormulaContext context)
    {
        // The ranges and active cell are copied into the group's own selection, which getSelection
        // hands out.
        selection.copyFrom(from);
    }

    public Selection getSelection()
    {
        return selection;
    }

    public int getSheetCount()
    {
        return sheets.size();
    }

    public WorksheetImpl getSheet(int i)
    {
        return sheets.get(i);
    }
}
