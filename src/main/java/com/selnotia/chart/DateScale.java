/*
 * Adds date-axis fields to the category scale, all automatic by default with steps of one.
 * copyFrom moves over only the fields a category axis also has. It leaves min, max, the units and
 * their auto flags as they were, so the crossing and label settings carry over from a category
 * scale.
 */
package com.selnotia.chart;

/**
 * The scale of a date axis: the minimum and maximum dates, the base unit and the major and minor
 * units (3 days, 5 months, 7 years; a binary file keeps only these three), the unit interval, and
 * which of them are automatic.
 */
public class DateScale extends CategoryScale {

    public double min;
    public double max;
    public short baseUnit;
    public short majorUnit;
    public short minorUnit;
    public int interval = 1;
    /** the steps of major and minor tick marks in majorUnit and minorUnit */
    public int major = 1;
    public int minor = 1;
    public boolean autoMin = true;
    public boolean autoMax = true;
    public boolean autoMajor = true;
    public boolean autoMinor = true;
    public boolean autoBase = true;
    public boolean autoCross = true;

    /** Takes the settings a date axis shares with a category axis. */
    public void copyFrom(CategoryScale src)
    {
        crossAt = src.crossAt;
        autoCross = src.autoCross;
        labelInterval = src.labelInterval;
        markInterval = src.markInterval;
        crossAtMax = src.crossAtMax;
        reversed = src.reversed;
        setBetween(src.isBetween());
        autoLabel = src.autoLabel;
        labelOffset = src.labelOffset;
    }
}
