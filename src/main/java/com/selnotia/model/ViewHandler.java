/*
 * Declares the single redraw callback a chart view makes to the handler of its part.
 */
package com.selnotia.model;

/**
 * Told by a chart view when the part it handles must be drawn again.
 */
public interface ViewHandler {
    void repaint();
}
