/*
 * Pairs a cell store with an active flag; isEmpty is true while no cell has been set since
 * construction or the last clear, judged by count.
 */
package com.selnotia.model;

/**
 * One data source of a chart (the categories, or a series' values) with its cells; an active
 * range is the one the chart currently reads.
 */
public class DataRange {
    public final DataCells cells = new DataCells();
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEmpty() {
        return cells.getCount() == 0;
    }
}
