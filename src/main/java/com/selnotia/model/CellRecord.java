/*
 * Pairs a record kind, series, point and flags, all fixed at construction, with a format that can
 * be attached later.
 */
package com.selnotia.model;

/**
 * A record about one point of a series: its kind (0 header, 1 entry, 2 point format), the series
 * and point it belongs to (point -1 for the whole series) and the label flags it carries.
 */
public class CellRecord {
    public static final short HEADER = 0, ENTRY = 1, FORMAT = 2;

    public final short kind;
    public final int series;
    public final int point;
    public final short flags;
    /**
     * Left null by the constructor; FormatStore.refresh skips records whose format is still null.
     */
    public ChartFormat format;

    public CellRecord(short kind, int series, int point, short flags) {
        this.kind = kind;
        this.series = series;
        this.point = point;
        this.flags = flags;
    }
}
