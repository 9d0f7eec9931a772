/*
 * Gives a sheet window two view layers, one for cached drawing views and one for pivot table
 * views, and the change notices of both reach the frame. The frame counts every notice and
 * repaints the view that sent it.
 */
package com.selnotia.ss;

import com.selnotia.control.ContainerFrame;
import com.selnotia.view.ViewComponent;
import com.selnotia.view.ViewContainer;

/**
 * The frame of a sheet window: it holds the sheet view, the views its drawing cache keeps and
 * the pivot table views, each in a layer of its own, and has a changed view painted again.
 */
public class SheetFrame implements ContainerFrame
{
    /** One layer of views in the frame. */
    private final class Layer implements ViewContainer
    {
        @Override
        public void childChanged(ViewComponent child)
        {
            // Each layer forwards to its frame, so a change in either layer is counted in one
            // shared total.
            SheetFrame.this.childChanged(child);
        }
    }

    private final Layer cacheLayer = new Layer();
    private final Layer pivotLayer = new Layer();
    private int changeCount;

    @Override
    public void childChanged(ViewComponent child)
    {
        changeCount++;
        child.repaint();
    }

    /** How many times a view of the frame changed. */
    public int getChangeCount()
    {
        return changeCount;
    }

    @Override
    public ViewContainer getCacheContainer()
    {
        return cacheLayer;
    }

    @Override
    public ViewContainer getPivotContainer()
    {
        return pivotLayer;
    }
}
