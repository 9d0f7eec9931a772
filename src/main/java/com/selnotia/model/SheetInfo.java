/*
 * Answers for series indices 0 to getCount() - 1; after refresh, the answers reflect the sheets as
 * read again.
 */
package com.selnotia.model;

/**
 * What a chart's host knows of its data: the number of series, the points of each and whether a
 * series is shown.
 */
public interface SheetInfo {
    int getCount();

    /** The number of points of series i. */
    int getSize(int i);

    boolean isVisible(int i);

    /** Reads the data again from the sheets. */
    void refresh();
}
