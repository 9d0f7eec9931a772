package com.selnotia.model;

/**
 * The tick labels of an axis.
 */
public class AxisLabels {
    public boolean visible = true;
    public short rotation;
}
