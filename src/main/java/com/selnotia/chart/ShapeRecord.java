/*
 * Holds a shape's record fields as plain public values next to the shape they belong to. Its only
 * logic is a text comparison that treats a missing text as a value.
 */
package com.selnotia.chart;

/**
 * The options of a chart shape as its record holds them: the flag word, the mode and the text.
 */
public class ShapeRecord {

    public short flagBits;
    public short modeIndex;
    public String text;
    /** the shape the record belongs to */
    public final Shape shape;

    public ShapeRecord(Shape shape)
    {
        this.shape = shape;
    }

    /** True when the record holds <code>other</code> as its text; two missing texts are equal. */
    public boolean textEquals(String other)
    {
        // For example, null against null gives true, while null against an empty string gives
        // false.
        return text == null ? other == null : text.equals(other);
    }
}
