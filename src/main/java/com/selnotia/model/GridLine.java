/*
 * Visible exactly when the line's style type is not 0.
 */
package com.selnotia.model;

/**
 * The major or minor gridlines of an axis.
 */
public class GridLine {
    public final LineSpec line = new LineSpec();

    public boolean isVisible() {
        return line.isVisible();
    }
}
