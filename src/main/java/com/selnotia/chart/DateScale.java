package com.selnotia.chart;

/**
 * The scale of a date axis: the minimum and maximum dates, the base unit and the major and minor
 * units (0 days, 1 months, 2 years), the unit interval, and which of them are automatic.
 */
public class DateScale extends CategoryScale {

    public double min;
    public double max;
    public short baseUnit;
    public short majorUnit;
    public short minorUnit;
    public int interval = 1;
    public boolean autoMin = true;
    public boolean autoMax = true;
    public boolean autoMajor = true;
    public boolean autoMinor = true;
    public boolean autoBase = true;
    public boolean autoCross = true;
}
