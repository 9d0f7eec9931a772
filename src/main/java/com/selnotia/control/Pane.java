package com.selnotia.control;

/**
 * One of the up to four panes a sheet view is split into.
 */
public interface Pane
{
    /** The first row shown in the pane. */
    int getRowsSize();

    /** The first column shown in the pane. */
    int getColsSize();
}
