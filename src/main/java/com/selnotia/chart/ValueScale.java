/*
 * Plain public fields for a value axis scale. Nothing ties a value to its auto flag, so a caller
 * that sets min, max, a unit or crossAt must clear the matching auto flag itself. displayUnits −1
 * means that customUnit holds the divisor.
 */
package com.selnotia.chart;

/**
 * The scale of a value axis: minimum, maximum, major and minor units and the value the other axis
 * crosses at, each automatic unless set, with the logarithmic, reversed and cross-at-maximum
 * flags.
 */
public class ValueScale {

    public double min;
    public double max;
    public double majorUnit;
    public double minorUnit;
    public double crossAt;
    public boolean autoMin = true;
    public boolean autoMax = true;
    public boolean autoMajor = true;
    public boolean autoMinor = true;
    public boolean autoCross = true;
    public boolean logScale;
    public boolean reversed;
    public boolean crossAtMax;
    /** the unit the values are shown in (0 none, 1 hundreds ... 9 trillions, -1 customUnit) */
    public short displayUnits;
    public double customUnit;
    /** 1: the unit label is shown */
    public byte unitFlags;
}
