/*
 * Specializes the default object editor by overriding only the edit mode it reports, passing the
 * owner sheet and view host straight to the superclass.
 */
package com.selnotia.ss;

import com.selnotia.view.ViewHost;

/**
 * Edits the cell object of type 5: its content is changed in place.
 */
public class PrimaryObjectEditor extends DefaultObjectEditor
{
    public PrimaryObjectEditor(WorkbookSheet owner, ViewHost host)
    {
        super(owner, host);
    }

    @Override
    protected short getEditMode()
    {
        return 5;
    }
}
