package com.selnotia.view;

import com.selnotia.font.Rect;
import com.selnotia.graphics.GraphicsContext;

/**
 * The window system side of a view: the component a view is shown in, which gives it graphics to
 * draw with and repaints parts of it.
 */
public interface ViewHost
{
    /** Whether the component is on screen. */
    boolean isShowing();

    /** Graphics that draw on the component, or null when it cannot be drawn on now. */
    GraphicsContext createGraphics();

    /** The area the component gives the view, or null when it has none yet. */
    Rect getViewBounds();

    /** Asks for the rectangle (x, y, width, height) to be painted again. */
    void repaint(int x, int y, int width, int height);
}
