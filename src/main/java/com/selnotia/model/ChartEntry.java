/*
 * Holds mutable series and point numbers and a deleted flag that starts false; the only
 * constructor sets both numbers, so the -1 default is always replaced.
 */
package com.selnotia.model;

/**
 * A legend entry of a chart: the series or point it stands for and whether it was deleted.
 */
public class ChartEntry {
    public int series;
    public int point = -1;
    public boolean deleted;

    public ChartEntry(int series, int point) {
        this.series = series;
        this.point = point;
    }
}
