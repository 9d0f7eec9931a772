/*
 * Starts editing a drawn object only after the sheet's handle accepts the change, keeps that
 * object while editing lasts, and on end marks the sheet changed if the edit is committed, then
 * repaints.
 */
package com.selnotia.ss;

import com.selnotia.control.DrawObject;
import com.selnotia.control.ObjectEditor;
import com.selnotia.view.ViewHost;

/**
 * Edits an object drawn on a sheet view: editing starts only when the sheet allows the change,
 * and ending it repaints the view.
 */
public class DefaultObjectEditor implements ObjectEditor
{
    protected final WorkbookSheet owner;
    protected final ViewHost host;
    private DrawObject object;

    public DefaultObjectEditor(WorkbookSheet owner, ViewHost host)
    {
        this.owner = owner;
        this.host = host;
    }

    /** The kind of change editing makes, as the sheet checks it. */
    protected short getEditMode()
    {
        // Subclasses override this so that begin checks another kind of change.
        return 0;
    }

    @Override
    public boolean begin(DrawObject object)
    {
        try
        {
            owner.getHandle().checkEdit(object, getEditMode());
        }
        catch (com.selnotia.util.InvalidArgumentException e)
        {
            // A refused check leaves the editor without an object, so a later end marks nothing as
            // changed.
            return false;
        }
        this.object = object;
        return true;
    }

    @Override
    public DrawObject getObject()
    {
        return object;
    }

    @Override
    public void end(boolean commit)
    {
        // Only a committed edit of an object that was begun marks the sheet changed; the view
        // repaints in every case.
        if (object != null && commit)
            owner.markChanged();
        object = null;
        owner.repaint();
    }
}
