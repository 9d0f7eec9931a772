package com.selnotia.control;

/**
 * Edits one drawn object of a sheet view: started on an object, it takes the changes and hands
 * them back to the sheet when committed.
 */
public interface ObjectEditor
{
    /** Starts editing <code>object</code>; false when the sheet does not allow it. */
    boolean begin(DrawObject object);

    /** The object being edited, or null. */
    DrawObject getObject();

    /** Ends editing; <code>commit</code> keeps the changes. */
    void end(boolean commit);
}
