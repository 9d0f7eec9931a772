/*
 * Holds the scale settings of a non-value axis in public fields; only the between flag is kept
 * behind accessors.
 */
package com.selnotia.chart;

/**
 * The scale of a category or series axis: the category the other axis crosses at, how many
 * categories lie between labels and between tick marks, and the crossing and order flags.
 */
public class AxisScale {

    public double crossAt = 1;
    /**
     * An interval of 1 labels or marks every category.
     */
    public int labelInterval = 1;
    public int markInterval = 1;
    public boolean crossAtMax;
    public boolean reversed;
    /** the other axis crosses where it chooses, crossAt is not used */
    public boolean autoCross = true;
    private boolean between = true;

    /** True when the value axis crosses between categories rather than on one. */
    public boolean isBetween()
    {
        return between;
    }

    public void setBetween(boolean between)
    {
        this.between = between;
    }
}
