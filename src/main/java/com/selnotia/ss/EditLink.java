/*
 * Holds a target fixed at construction and an edit box id that stays 0 until setEditId is called.
 */
package com.selnotia.ss;

/**
 * A link from a drawing object to the data it shows: the settings object it targets and the id of
 * the edit box object tied to it, 0 when none is.
 */
public class EditLink {

    private Object target;
    private int editId;

    public EditLink(Object target)
    {
        this.target = target;
    }

    public Object getTarget()
    {
        return target;
    }

    public int getEditId()
    {
        return editId;
    }

    public void setEditId(int editId)
    {
        this.editId = editId;
    }
}
