package com.selnotia.view;

/**
 * A handle to a view given out to code that must not hold the view itself.
 */
public interface ViewHandle
{
    /** Asks the view behind the handle to be painted again. */
    void repaint();
}
