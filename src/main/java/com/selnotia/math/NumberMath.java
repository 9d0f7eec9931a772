package com.selnotia.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles as number formats need it: powers of ten, rounding to a number of
 * decimal places and shifting the decimal point, done in decimal so that no binary noise shows.
 */
public final class NumberMath {
  /** The largest integer not above <code>d</code>. */
  public static int floorInt(double d) {
    return (int) Math.floor(d);
  }

  /** Decimal logarithm of the magnitude of <code>d</code>. */
  public static double log10(double d) {
    return Math.log10(Math.abs(d));
  }

  /**
   * <code>d</code> rounded half away from zero to <code>places</code> decimal places; a negative
   * count rounds to tens, hundreds and so on.
   */
  public static double roundDigits(double d, int places) {
    if (Double.isNaN(d) || Double.isInfinite(d) || d == 0)
      return d;
    return new BigDecimal(Double.toString(d)).setScale(places, RoundingMode.HALF_UP).doubleValue();
  }

  /** <code>d</code> times ten to the power <code>places</code>. */
  public static double shiftDecimal(double d, int places) {
    if (Double.isNaN(d) || Double.isInfinite(d) || d == 0 || places == 0)
      return d;
    return new BigDecimal(Double.toString(d)).movePointRight(places).doubleValue();
  }
}
