package com.selnotia.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Small numeric helpers of the drawing and pivot code: angles in degrees, rounding to a number
 * of decimals, integer logarithms.
 */
public final class MathUtil {
    public static int max(int a, int b) {
        return a >= b ? a : b;
    }

    /** The sine of an angle in degrees. */
    public static double sine(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    /** The value rounded half up to <code>decimals</code> places, which drops the noise of binary fractions. */
    public static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /** The whole base-2 logarithm of a positive value (rounded down); 0 for values below 2. */
    public static int log2(int value) {
        return value <= 1 ? 0 : 31 - Integer.numberOfLeadingZeros(value);
    }
}
