/*
 * Keeps the selected shapes in a list without duplicates and tracks a focus that add and remove
 * keep in step.
 */
package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * The shapes selected in a sheet view, in selection order, and the one that has the focus.
 */
public class ShapeSelection {

    private final ArrayList<Shape> shapes = new ArrayList<Shape>();
    private Shape focus;
    /** the last kind of selection change made (dgslk) */
    public int kind;

    public void add(Shape shape)
    {
        if (!shapes.contains(shape))
            shapes.add(shape);
        focus = shape;
    }

    public void remove(Shape shape)
    {
        shapes.remove(shape);
        // When the focused shape is removed, the focus passes to the last shape in the order, or
        // to null once none are left.
        if (focus == shape)
            focus = shapes.isEmpty() ? null : shapes.get(shapes.size() - 1);
    }

    public int size()
    {
        return shapes.size();
    }

    public Shape get(int index)
    {
        return shapes.get(index);
    }

    public Shape getFocus()
    {
        return focus;
    }

    public boolean isEmpty()
    {
        return shapes.isEmpty();
    }
}
