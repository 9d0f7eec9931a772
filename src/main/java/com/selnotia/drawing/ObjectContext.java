/*
 * Passed to DrawingCallback.writeClientAnchor so the host knows the shape and the row and column
 * limits of the anchor it writes.
 */
package com.selnotia.drawing;

/**
 * The shape being serialized and the last row and column the target file format can address.
 */
public class ObjectContext {

    public final Shape shape;
    public final int maxRow;
    public final int maxColumn;

    public ObjectContext(Shape shape, int maxRow, int maxColumn)
    {
        this.shape = shape;
        this.maxRow = maxRow;
        this.maxColumn = maxColumn;
    }
}
