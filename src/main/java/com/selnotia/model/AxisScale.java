package com.selnotia.model;

/**
 * The scale of an axis: automatic or fixed bounds and the direction of the values.
 */
public class AxisScale {
    public boolean reversed;
    public boolean autoMin = true, autoMax = true;
    public double min, max;
    public boolean logScale;
}
