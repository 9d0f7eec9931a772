/*
 * Holds a conditional format's color-scale thresholds in a list callers fill through the getter;
 * duplicate builds a separate scale.
 */
package com.selnotia.spreadsheet;

import java.util.ArrayList;

/**
 * The color scale of a conditional format: two or three thresholds, each with a color; cell colors
 * are blended between them.
 */
public class ColorScale {
    private final ArrayList entries = new ArrayList();

    /** The thresholds in order, as ColorScaleEntry objects; the list is changed in place. */
    public ArrayList getEntries() {
        return entries;
    }

    public ColorScale duplicate() {
        ColorScale copy = new ColorScale();
        // Each threshold is duplicated rather than shared, so changing the copy leaves this scale
        // alone.
        for (Object e : entries)
            copy.entries.add(((Threshold) e).duplicate());
        return copy;
    }
}
