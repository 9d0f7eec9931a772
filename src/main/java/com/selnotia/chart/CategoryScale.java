/*
 * Category-axis scale that adds label defaults: default and automatic labels on, and a label
 * offset of 100 percent.
 */
package com.selnotia.chart;

/**
 * The scale of a category axis; labels are shown with the default label settings unless set.
 */
public class CategoryScale extends AxisScale {

    public boolean defaultLabels = true;
    /** the labels are placed automatically */
    public boolean autoLabel = true;
    /** the distance of the labels from the axis, in percent */
    public short labelOffset = 100;
}
