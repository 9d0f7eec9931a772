/*
 * Behaves as DefaultObjectEditor in every way except that getEditMode reports 20.
 */
package com.selnotia.ss;

import com.selnotia.view.ViewHost;

/**
 * Edits the cell object of type 20: it is moved or sized as a whole.
 */
public class SecondaryObjectEditor extends DefaultObjectEditor
{
    public SecondaryObjectEditor(WorkbookSheet owner, ViewHost host)
    {
        super(owner, host);
    }

    @Override
    protected short getEditMode()
    {
        return 20;
    }
}
