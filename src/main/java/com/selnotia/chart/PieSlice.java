/*
 * Holds one slice's geometry in mutable fields, with point stored alongside. midAngle turns the
 * clockwise angles into the counter-clockwise direction used by trigonometry.
 */
package com.selnotia.chart;

import com.selnotia.graphics.Rect;

/**
 * A slice of a pie or doughnut: the bounds of its full circle and its angles in degrees,
 * clockwise from the 12 o'clock line (start) and the angle it spans (sweep).
 */
public class PieSlice {
    public final Rect bounds = new Rect();
    public int start;
    public int sweep;
    public int point;

    /** The middle direction of the slice in radians, counter-clockwise from 3 o'clock. */
    public double midAngle() {
        // For example, start 0 and sweep 90 give 90 - 0 - 45 = 45 degrees, pointing up and right.
        return Math.toRadians(90 - start - sweep / 2.0);
    }
}
