/*
 * Builds a value axis scale from a data range and the axis settings. The linear path widens the
 * range to include zero, takes as unit the 1, 2 or 5 step at or above a sixth of the range, and
 * rounds min and max outward to that unit unless the axis fixes them. A logarithmic path instead
 * snaps to powers of ten. steps, tick and toDevice then turn the result into gridlines and device
 * positions, relying on the max > min that both factory paths guarantee.
 */
package com.selnotia.chart.engine;

import com.selnotia.chart.ValueScale;

/**
 * The numbers along a value axis: minimum, maximum and major unit, chosen the way a spreadsheet
 * does when the axis leaves them automatic (the unit a 1, 2 or 5 step giving about five to ten
 * gridlines, zero kept in view), and the mapping of a value to a device position.
 */
public class Scale {
    public double min;
    public double max;
    public double major;
    public boolean reversed;
    /** a logarithmic scale: min and max are powers of ten and each major unit is a factor of ten */
    public boolean log;

    /** A scale over the data range [lo, hi], with the values the axis fixes taken from <code>fixed</code> (may be null). */
    public static Scale of(double lo, double hi, ValueScale fixed) {
        // A log scale needs positive data; with hi at or below 0, the linear scale is used even
        // when the axis asks for log.
        if (fixed != null && fixed.logScale && hi > 0) {
            return logOf(lo, hi, fixed);
        }
        Scale s = new Scale();
        if (Double.isNaN(lo) || Double.isNaN(hi)) {
            lo = 0;
            hi = 1;
        }
        if (fixed != null && !fixed.autoMin) {
            lo = fixed.min;
        } else if (lo > 0 && (fixed == null || fixed.autoMax || fixed.max > 0)) {
            lo = 0;
        }
        if (fixed != null && !fixed.autoMax) {
            hi = fixed.max;
        } else if (hi < 0) {
            hi = 0;
        }
        // Covers an empty range and a fixed max at or below the min.
        if (hi <= lo) {
            hi = lo + 1;
        }
        // For 0 to 90 the raw step is 15, niceStep makes it 20, min stays 0 and max becomes
        // ceil(90/20)*20 = 100, which gives 5 steps.
        s.major = fixed != null && !fixed.autoMajor && fixed.majorUnit > 0 ? fixed.majorUnit : niceStep((hi - lo) / 6);
        // Rounding down moves a negative min outward, so -7 with a unit of 5 gives -10.
        s.min = fixed != null && !fixed.autoMin ? lo : Math.floor(lo / s.major) * s.major;
        s.max = fixed != null && !fixed.autoMax ? hi : Math.ceil(hi / s.major) * s.major;
        if (s.max <= s.min) {
            s.max = s.min + s.major;
        }
        s.reversed = fixed != null && fixed.reversed;
        return s;
    }

    /** A logarithmic scale from the power of ten at or below the smallest positive value to the one at or above the largest. */
    private static Scale logOf(double lo, double hi, ValueScale fixed) {
        Scale s = new Scale();
        s.log = true;
        // Without a positive low, three decades below hi are used: hi 500 gives low 0.5, min 0.1,
        // max 1000 and 4 steps.
        double low = lo > 0 ? lo : hi / 1000;
        s.min = !fixed.autoMin && fixed.min > 0 ? fixed.min : Math.pow(10, Math.floor(Math.log10(low)));
        s.max = !fixed.autoMax && fixed.max > s.min ? fixed.max : Math.pow(10, Math.ceil(Math.log10(hi)));
        if (s.max <= s.min) {
            s.max = s.min * 10;
        }
        s.major = 10;
        s.reversed = fixed.reversed;
        return s;
    }

    /** The smallest step of the form 1, 2 or 5 times a power of ten that is at least <code>raw</code>. */
    static double niceStep(double raw) {
        if (raw <= 0) {
            return 1;
        }
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / power;
        // A fraction of 3.2 becomes 5, and one of 7 becomes 10, which is a step of the next power
        // of ten.
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        return nice * power;
    }

    /** The number of major units between min and max. */
    public int steps() {
        // Rounding absorbs inexact division, so (100 - 0) / 20 counts as 5.
        return log ? (int) Math.round(Math.log10(max / min)) : (int) Math.round((max - min) / major);
    }

    /** The value of gridline <code>i</code> (0 at min), rounded to drop binary noise. */
    public double tick(int i) {
        if (log) {
            return min * Math.pow(10, i);
        }
        double v = min + i * major;
        // Snaps values that are zero apart from floating-point error to exactly 0, such as the
        // third tick from -0.3 in steps of 0.1.
        return Math.abs(v) < major * 1e-9 ? 0 : v;
    }

    /** Where <code>value</code> lies between the device positions <code>from</code> (min) and <code>to</code> (max). */
    public int toDevice(double value, int from, int to) {
        // A linear value outside min..max is not clamped and maps past from or to. With min 0, max
        // 100, from 300 and to 50, a value of 40 maps to 300 + 0.4*(-250) = 200.
        double f = log ? Math.log(Math.max(value, min) / min) / Math.log(max / min) : (value - min) / (max - min);
        if (reversed) {
            f = 1 - f;
        }
        return (int) Math.round(from + f * (to - from));
    }

    /** The value clamped into the scale, so bars and lines past the ends stop at the plot edge. */
    public double clamp(double value) {
        return Math.max(min, Math.min(max, value));
    }
}
