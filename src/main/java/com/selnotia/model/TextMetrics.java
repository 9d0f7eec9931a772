/*
 * Width and height in twips plus a custom flag; set copies all three, and reset zeros the size and
 * clears custom, both only within the package.
 */
package com.selnotia.model;

/**
 * The measured size of a chart text in twips; a custom size was set by the user and is kept
 * when the text is measured again.
 */
public class TextMetrics {
    public int width, height;
    public boolean custom;

    public boolean isDefault() {
        return !custom;
    }

    void set(TextMetrics other) {
        width = other.width;
        height = other.height;
        custom = other.custom;
    }

    void reset() {
        width = 0;
        height = 0;
        custom = false;
    }
}
