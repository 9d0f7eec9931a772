/*
 * Mutable state shared by a host's panes: the active pane and an id counter that hands out 1, then
 * 2, and so on.
 */
package com.selnotia.drawing;

/**
 * The drawing state a host shares with its panes: the active pane and the next free shape id.
 */
public class DrawingContext {
    private DrawingPane pane;
    private int nextId = 1;

    public DrawingPane getPane() {
        return pane;
    }

    public void setPane(DrawingPane pane) {
        this.pane = pane;
    }

    /** A new shape id, unique within the context. */
    public int nextId() {
        return nextId++;
    }
}
