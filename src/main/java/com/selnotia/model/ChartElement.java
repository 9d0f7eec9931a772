/*
 * Holds an element's type, index and format, all fixed at construction; getFormat returns that
 * same format object, so changes made to it reach the element.
 */
package com.selnotia.model;

/**
 * An element of a chart that can be selected and formatted: the chart area (type 0), a chart
 * group (type 1, by index) or the plot area (type 2).
 */
public class ChartElement {
    public final short type;
    public final int index;
    public final ChartFormat format;

    public ChartElement(short type, int index, ChartFormat format) {
        this.type = type;
        this.index = index;
        this.format = format;
    }

    public ChartFormat getFormat() {
        return format;
    }
}
