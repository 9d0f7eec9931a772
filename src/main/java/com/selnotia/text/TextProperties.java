/*
 * Holds a text body's layout settings as plain fields with getters and setters, plus two flags for
 * whether body and paragraph properties are present. copy takes every field from another instance.
 * Rotation and vertical direction together decide getRotated, which setRotation also returns.
 */
package com.selnotia.text;

import com.selnotia.util.CopyContext;

/**
 * The body and paragraph properties of a text body: where the text sits in its shape (anchor), its
 * direction and rotation, whether the shape grows with it, its alignment and reading order.
 */
public class TextProperties {

    /**
     * Set only by their setters and by copy; nothing else in this class reads or changes them.
     */
    private boolean bodyPropertiesPresent;
    private boolean paragraphPropertiesPresent;
    /** 0 top, 1 centre, 2 bottom, 3 justified, 4 distributed */
    private int anchor;
    /** 0 horizontal, 1 stacked, 2 rotated 270 degrees, 3 rotated 90 degrees */
    private int vertical;
    /** in degrees, counterclockwise */
    private int rotation;
    /**
     * Defaults to true, so a fresh instance lets the shape grow until setAutoGrow(false) is
     * called.
     */
    private boolean autoGrow = true;
    /** 0 left, 2 centred, 3 right, 5 justified, 7 distributed */
    private int alignment;
    /** 0 by context, 1 left to right, 2 right to left */
    private int readingOrder;
    /** how text that does not fit runs over: the file's own value, such as "overflow" or "clip" */
    public String vertOverflow;
    /**
     * Kept as the file's own text, like vertOverflow, and carried over by reference in copy.
     */
    public String horzOverflow;

    public void copy(TextProperties from, CopyContext ctx) {
        bodyPropertiesPresent = from.bodyPropertiesPresent;
        paragraphPropertiesPresent = from.paragraphPropertiesPresent;
        anchor = from.anchor;
        vertical = from.vertical;
        rotation = from.rotation;
        autoGrow = from.autoGrow;
        alignment = from.alignment;
        readingOrder = from.readingOrder;
        vertOverflow = from.vertOverflow;
        horzOverflow = from.horzOverflow;
    }

    public boolean isBodyPropertiesPresent() {
        return bodyPropertiesPresent;
    }

    public void setBodyPropertiesPresent(boolean present) {
        bodyPropertiesPresent = present;
    }

    public boolean isParagraphPropertiesPresent() {
        return paragraphPropertiesPresent;
    }

    public void setParagraphPropertiesPresent(boolean present) {
        paragraphPropertiesPresent = present;
    }

    public int getAnchor() {
        return anchor;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public int getVertical() {
        return vertical;
    }

    public void setVertical(int vertical) {
        this.vertical = vertical;
    }

    public int getRotation() {
        return rotation;
    }

    /** sets the rotation; true when the text is turned, which a shape cannot grow with */
    public boolean setRotation(int rotation) {
        // Java's remainder keeps the sign: 450 becomes 90, 360 becomes 0 and -90 stays -90, so the
        // stored value lies between -359 and 359.
        this.rotation = rotation % 360;
        // The result also counts vertical, so setRotation(0) returns true while the text runs
        // vertically.
        return getRotated();
    }

    /** whether the text is turned, by its rotation or by running vertically */
    public boolean getRotated() {
        return rotation != 0 || vertical != 0;
    }

    public boolean isAutoGrow() {
        return autoGrow;
    }

    public void setAutoGrow(boolean autoGrow) {
        this.autoGrow = autoGrow;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getReadingOrder() {
        return readingOrder;
    }

    public void setReadingOrder(int readingOrder) {
        this.readingOrder = readingOrder;
    }
}
