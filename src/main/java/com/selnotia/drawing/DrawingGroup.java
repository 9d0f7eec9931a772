/*
 * Registry of a book's sheet drawings in registration order, numbering them from a counter that
 * only rises.
 */
package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * The drawings of a book: each registered sheet drawing gets the next drawing id, and the group
 * answers for the shape id clusters they use.
 */
public class DrawingGroup {

    private final ArrayList<DrawingContainer> drawings = new ArrayList<DrawingContainer>();
    private int lastDrawingId;
    /** the pattern fills, with the pattern pictures the book's fills use */
    public final com.selnotia.format.FillCatalog pictures = new com.selnotia.format.FillCatalog();

    public void register(DrawingContainer drawing)
    {
        // Registering twice keeps the first id, and unregistering frees no id: A registered, then
        // B, then A removed and registered again takes id 3.
        if (!drawings.contains(drawing)) {
            drawings.add(drawing);
            drawing.drawingId = ++lastDrawingId;
        }
    }

    public void unregister(DrawingContainer drawing)
    {
        drawings.remove(drawing);
    }

    public int getDrawingCount()
    {
        return drawings.size();
    }

    public DrawingContainer getDrawing(int index)
    {
        return drawings.get(index);
    }

    /** true when no registered drawing has a shape */
    public boolean isEmpty()
    {
        // A group with no drawings counts as empty.
        for (DrawingContainer drawing : drawings)
            if (!drawing.isEmpty())
                return false;
        return true;
    }
}
