/*
 * Ordered item list of one pane that gives new items their ids through its context.
 */
package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * The items of one pane in drawing order, numbered by the context they belong to.
 */
public class DrawingModel {
    private final DrawingContext context;
    private final ArrayList<DrawingItem> items = new ArrayList<DrawingItem>();

    public DrawingModel(DrawingContext context) {
        this.context = context;
    }

    public DrawingContext getContext() {
        return context;
    }

    public int size() {
        return items.size();
    }

    public DrawingItem get(int index) {
        return items.get(index);
    }

    /** Adds item on top and gives it an id of the context when it has none. */
    public void add(DrawingItem item) {
        // An item that already has an id keeps it even if another item has the same one; with no
        // context an id of 0 stays 0.
        if (item.id == 0 && context != null)
            item.id = context.nextId();
        items.add(item);
    }

    public boolean remove(DrawingItem item) {
        return items.remove(item);
    }
}
