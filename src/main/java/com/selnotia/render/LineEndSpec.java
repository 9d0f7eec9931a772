/*
 * Holds the settings for drawing a line's ends, with the line's size and style. It is a mutable
 * holder with public and private fields; copyFrom() copies all of them from another spec.
 */
package com.selnotia.render;

import com.selnotia.format.LineStyle;

/**
 * The ends of a drawn line: the shape at its start and at its end (0 none, 1 arrow, 2 arrow with
 * a notch, 3 diamond, 4 oval, 5 open arrow), their length and width codes at each end (0 short or
 * narrow, 1 medium, 2 long or wide), the line's size in twips and style, and how an end shape is
 * drawn (<code>kind</code> 0 an open line, else closed; <code>fill</code> and <code>outline</code>
 * whether it is filled and outlined).
 */
public class LineEndSpec {
    /**
     * By default an end shape is closed, filled and not outlined, with no shape at either end,
     * medium length and width, and a size of 20 twips, which is one point.
     */
    public int kind = 1;
    public int outline;
    public int fill = 1;
    private int startStyle;
    private int endStyle;
    private int size = 20;
    private int lengthA = 1, lengthB = 1;
    private int widthA = 1, widthB = 1;
    private LineStyle style = new LineStyle();

    public void copyFrom(LineEndSpec other) {
        kind = other.kind;
        outline = other.outline;
        fill = other.fill;
        startStyle = other.startStyle;
        endStyle = other.endStyle;
        size = other.size;
        lengthA = other.lengthA;
        lengthB = other.lengthB;
        widthA = other.widthA;
        widthB = other.widthB;
        // The LineStyle is shared rather than copied, so a change to it shows in both specs.
        style = other.style;
    }

    public void setEnds(int startStyle, int endStyle) {
        this.startStyle = startStyle;
        this.endStyle = endStyle;
    }

    public int getStartStyle() {
        return startStyle;
    }

    public int getEndStyle() {
        return endStyle;
    }

    /** Sets the length and width codes of the start (A) and end (B) shapes. */
    public void setShape(int lengthA, int widthA, int lengthB, int widthB) {
        // The arguments are length then width for each end, while the getters are grouped by
        // length and by width.
        this.lengthA = lengthA;
        this.widthA = widthA;
        this.lengthB = lengthB;
        this.widthB = widthB;
    }

    public int getLengthA() {
        return lengthA;
    }

    public int getLengthB() {
        return lengthB;
    }

    public int getWidthA() {
        return widthA;
    }

    public int getWidthB() {
        return widthB;
    }

    /** The width of the line in twips. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public LineStyle getStyle() {
        return style;
    }

    public void setStyle(LineStyle style) {
        this.style = style;
    }
}
