/*
 * Cell comment shape that keeps its cell position and author beside the inherited text, and
 * rebuilds the text content whenever the text is replaced.
 */
package com.selnotia.drawing;

import com.selnotia.geom.AnchorPoint;
import com.selnotia.model.TextContent;
import com.selnotia.ss.TextInfo;

/**
 * The comment of a cell: the cell it belongs to, its author and its text, shown in a text box
 * shape of the sheet's drawing.
 */
public class CommentObject extends Shape {

    /**
     * Row and column are shorts; the constructor and setCell cast from int, so values above 32767
     * wrap to negative.
     */
    private short row;
    private short column;
    private String author;

    public CommentObject(short objectType, int shapeType, int row, int column, String author, ObjectData anchor)
    {
        super(objectType, shapeType, anchor);
        this.row = (short) row;
        this.column = (short) column;
        // A null author becomes an empty string here and in setAuthor, so getAuthor never returns
        // null.
        this.author = author == null ? "" : author;
        // Every comment starts with empty text content.
        this.text = new TextInfo(new TextContent());
    }

    public short getRow()
    {
        return row;
    }

    public short getColumn()
    {
        return column;
    }

    /**
     * Gives the same value as getColumn.
     */
    public short getCol()
    {
        return column;
    }

    public void setRow(short row)
    {
        this.row = row;
    }

    public void setCol(short column)
    {
        this.column = column;
    }

    /** moves the comment to another cell */
    public void setCell(int row, int column)
    {
        this.row = (short) row;
        this.column = (short) column;
    }

    /** a comment without an anchor is placed beside its cell */
    @Override
    public AnchorPoint getAnchorRef()
    {
        return new AnchorPoint(row, column);
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author == null ? "" : author;
    }

    public String getText()
    {
        return text.content.getText();
    }

    /** replaces the text of the comment, keeping its alignment */
    public void setText(String value)
    {
        // A fresh content object replaces the old one; only the two alignments and the rotation
        // carry over, and a null value gives empty text.
        TextContent content = new TextContent();
        content.append(value == null ? "" : value);
        content.setHorizontalAlign(text.content.getHorizontalAlign());
        content.setVerticalAlign(text.content.getVerticalAlign());
        content.setRotation(text.content.getRotation());
        text.content = content;
    }
}
