/*
 * A picture object that also carries text properties, which can be read and replaced at any time.
 */
package com.selnotia.drawing;

import com.selnotia.ss.TextProps;

/**
 * A picture frame whose object carries the data of a linked or embedded object: its class text and
 * the position of its data in the object stream. Without that data it is a plain picture.
 */
public class TextBoxShape extends PictureObject {

    /** the OBJ type of a picture */
    public static final short OBJECT_TYPE = 8;

    private TextProps textProps;

    public TextBoxShape(ObjectData anchor, TextProps textProps)
    {
        super(anchor);
        this.textProps = textProps;
        // Every new shape starts locked, whatever its anchor data says.
        info.locked = true;
    }

    public TextProps getTextProps()
    {
        return textProps;
    }

    public void setTextProps(TextProps textProps)
    {
        this.textProps = textProps;
    }
}
