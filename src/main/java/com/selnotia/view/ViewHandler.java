/*
 * Tracks one press-and-release gesture over a ControlView. press records whether the point lies in
 * the view's bounds and repaints the view. release ends the gesture, repaints, and counts a click
 * when the point also lands inside. A release without a held press is ignored, so calls must come
 * in press-then-release order. Copying runs through the final copyFields into copyFrom, so
 * subclasses chain their own fields.
 */
package com.selnotia.view;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyStrategy;
import com.selnotia.util.SharedBase;

/**
 * Takes the mouse input of a control view: a press inside the view holds it down until the
 * release, which counts as a click when it comes inside the view.
 */
public class ViewHandler extends SharedBase {

    protected final ControlView view;
    private boolean pressed;
    private int clicks;

    public ViewHandler(ControlView view)
    {
        this.view = view;
    }

    /** a press at (x, y) in the view's coordinates; true when it hit the view */
    public boolean press(int x, int y)
    {
        // x and y are offsets from the bounds' top-left corner: with left 10 and top 20, a press
        // at (5, 5) tests the point (15, 25).
        pressed = view.getBounds().contains(view.getBounds().left + x, view.getBounds().top + y);
        if (pressed)
            view.refresh();
        return pressed;
    }

    /** the release at (x, y); true when it ends a click */
    public boolean release(int x, int y)
    {
        if (!pressed)
            return false;
        // The press is cleared before the refresh, so the view repaints in its released state even
        // when the release lands outside.
        pressed = false;
        view.refresh();
        boolean click = view.getBounds().contains(view.getBounds().left + x, view.getBounds().top + y);
        if (click)
            clicks++;
        return click;
    }

    public boolean isPressed()
    {
        return pressed;
    }

    /** the clicks taken since the handler was made */
    public int getClicks()
    {
        return clicks;
    }

    @Override
    protected final void copyFields(Const other, CopyContext copyinfo, CopyStrategy strategy)
    {
        copyFrom(other, copyinfo);
    }

    /** takes over the fields of source; a subclass copies its own and calls this */
    protected void copyFrom(Const source, CopyContext context)
    {
        super.copyFields(source, context, CopyStrategy.DEFAULT);
    }
}
