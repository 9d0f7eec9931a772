package com.selnotia.control;

import com.selnotia.view.ViewContainer;

/**
 * The frame that holds the views of one sheet window: the sheet view itself and the views laid
 * over it.
 */
public interface ContainerFrame extends ViewContainer
{
    /** The container of the views kept by the sheet's drawing cache. */
    ViewContainer getCacheContainer();

    /** The container of the pivot table views. */
    ViewContainer getPivotContainer();
}
