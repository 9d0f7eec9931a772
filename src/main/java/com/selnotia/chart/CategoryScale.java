package com.selnotia.chart;

/**
 * The scale of a category axis; labels are shown with the default label settings unless set.
 */
public class CategoryScale extends AxisScale {

    public boolean defaultLabels = true;
}
