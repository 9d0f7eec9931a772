/*
 * Builds a cell comment: a text box shape (type 202) with a preset table of properties, which
 * starts hidden. Visibility is kept in property 0x03BF, which setVisible writes and isVisible
 * reads.
 */
package com.selnotia.drawing;

/**
 * The comment of a cell: a text box shape tied to the cell, with its author, shown only while the
 * comment is made visible.
 */
public class NoteShape extends CommentObject {

    /** the OBJ type of a note */
    public static final short OBJECT_TYPE = 25;

    public NoteShape(int row, int column, String author, ObjectData anchor)
    {
        super(OBJECT_TYPE, 202, row, column, author, anchor);
        // The locked, fill and line flags are set before the properties, and setVisible(false)
        // runs last, so every new note starts hidden.
        info.locked = true;
        info.autoFill = true;
        info.autoLine = true;
        setProperty(0x00BF, 0x00080008);
        setProperty(0x0181, 0x08000050);
        setProperty(0x0183, 0x08000050);
        setProperty(0x01BF, 0x00100010);
        setProperty(0x0201, 0);
        setProperty(0x023F, 0x00030003);
        setVisible(false);
    }

    public boolean isVisible()
    {
        Integer flags = getProperty(0x03BF);
        // A note without the property counts as visible; otherwise the value 2 bit decides.
        return flags == null || (flags & 2) == 0;
    }

    /** shows the note all the time, or only while its cell is pointed at */
    public void setVisible(boolean visible)
    {
        // Both values carry 0x00020000 and differ only in the value 2 bit that isVisible tests.
        setProperty(0x03BF, visible ? 0x00020000 : 0x00020002);
    }
}
