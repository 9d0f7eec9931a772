package com.selnotia.drawing;

import com.selnotia.model.TextContent;
import com.selnotia.ss.TextInfo;

/**
 * The comment of a cell: a text box shape tied to the cell, with its author, shown only while the
 * comment is made visible.
 */
public class NoteShape extends Shape {

    /** the OBJ type of a note */
    public static final short OBJECT_TYPE = 25;

    private short row;
    private short column;
    private String author;

    public NoteShape(int row, int column, String author, ObjectData anchor)
    {
        super(OBJECT_TYPE, 202, anchor);
        this.row = (short) row;
        this.column = (short) column;
        this.author = author == null ? "" : author;
        this.text = new TextInfo(new TextContent());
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

    public short getRow()
    {
        return row;
    }

    public short getColumn()
    {
        return column;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author == null ? "" : author;
    }

    /** moves the note to another cell */
    public void setCell(int row, int column)
    {
        this.row = (short) row;
        this.column = (short) column;
    }

    public boolean isVisible()
    {
        Integer flags = getProperty(0x03BF);
        return flags == null || (flags & 2) == 0;
    }

    /** shows the note all the time, or only while its cell is pointed at */
    public void setVisible(boolean visible)
    {
        setProperty(0x03BF, visible ? 0x00020000 : 0x00020002);
    }
}
