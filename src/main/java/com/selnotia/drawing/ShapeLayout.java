/*
 * Places a comment-style box relative to a cell point by fixed column and row offsets, writing the
 * bounds into an EmbeddedObject anchor.
 */
package com.selnotia.drawing;

import com.selnotia.geom.AnchorPoint;
import com.selnotia.ss.EmbeddedObject;

/**
 * Places the shapes of a drawing that have no anchor of their own by the cell they refer to, as a
 * comment box is placed beside its cell.
 */
public class ShapeLayout {

    /** columns right of the cell's column to the box's left edge and to its right edge */
    static final double LEFT = 1.5, RIGHT = 4;
    /** rows below the cell's row to the box's top edge and to its bottom edge */
    static final double TOP = 0.5, BOTTOM = 5;

    /** sets anchor to the box beside the cell of point */
    public void fillAnchor(EmbeddedObject anchor, AnchorPoint point)
    {
        // Point column 2 and row 3 give left 3.5, top 3.5, right 6 and bottom 8.
        anchor.setBounds(point.col + LEFT, point.row + TOP, point.col + RIGHT, point.row + BOTTOM);
    }
}
