/*
 * Immutable value holding two corners fixed at construction; no order between the corners is
 * enforced.
 */
package com.selnotia;

/**
 * The position of a shape on its sheet: the column and row positions of its top-left and
 * bottom-right corners.
 */
public class ShapePos {

    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    /**
     * Arguments are the top-left x and y, then the bottom-right x and y.
     */
    public ShapePos(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public double getX1() {
        return x1;
    }

    public double getY1() {
        return y1;
    }

    public double getX2() {
        return x2;
    }

    public double getY2() {
        return y2;
    }
}
