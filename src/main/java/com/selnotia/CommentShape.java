/*
 * Wraps a drawing object that only code in this package can get back, through getShape.
 */
package com.selnotia;

import com.selnotia.drawing.DrawingObject;

/**
 * The comment of a cell as the book hands it out.
 */
public class CommentShape {

    private final DrawingObject shape;

    CommentShape(DrawingObject shape) {
        this.shape = shape;
    }

    DrawingObject getShape() {
        return shape;
    }
}
