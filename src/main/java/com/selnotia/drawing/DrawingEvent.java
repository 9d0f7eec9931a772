package com.selnotia.drawing;

/**
 * A listener that a drawing host tells of changes to its drawing items.
 */
public interface DrawingEvent {
    /** The item of pane changed; item is null when the whole pane did. */
    void drawingChanged(DrawingPane pane, DrawingItem item);
}
