/*
 * Converts a double into the pieces a number format assembles. format writes general number text.
 * split fills the three digit buffers and the sign flags for fixed and scientific sections.
 * splitFraction fills wholePart, numerator and denominator. All results sit in public fields that
 * each call clears or overwrites, so a caller must read them before the next call.
 */
package com.selnotia.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Turns doubles into digits: number text with up to 15 significant digits, the digit groups of a
 * fixed or scientific number format (integer, fraction and exponent digits) and the parts of a
 * fraction format. Each book keeps its own, so the results are reused between calls.
 */
public class NumberFormatter {
  /** Integer digits (no leading zeros), fraction digits (no trailing zeros), exponent digits. */
  public final CharBuffer firstDigits = new CharBuffer();
  public final CharBuffer secondDigits = new CharBuffer();
  public final CharBuffer thirdDigits = new CharBuffer();
  /**
   * Set by split and splitFraction. It is false when the shown value is zero, so a value such as
   * -0.001 that rounds away gets no minus sign.
   */
  public boolean negative;
  /**
   * Set only by split in scientific mode; the exponent digits in thirdDigits are kept without a
   * sign.
   */
  public boolean negativeExponent;
  public double wholePart;
  public double numerator;
  public double denominator;

  /**
   * Appends <code>value</code> as number text: at most 15 significant digits without trailing
   * zeros, in scientific notation from 1E+15 up and below 1E-9, with the symbol of
   * <code>style</code> as decimal separator.
   */
  public void format(double value, CharBuffer buf, NumberPattern style) {
    char point = style != null ? style.symbol : '.';
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      buf.append('#');
      return;
    }
    if (value == 0) {
      buf.append('0');
      return;
    }
    if (value < 0)
      buf.append('-');
    // Rounds the exact binary value to 15 significant digits, so 0.1 + 0.2 shows as 0.3 rather
    // than its full binary expansion.
    BigDecimal bd = new BigDecimal(Math.abs(value)).round(new MathContext(15, RoundingMode.HALF_UP)).stripTrailingZeros();
    // Decimal exponent of the first digit. For 1234.5, precision 5 and scale 1 give 3. For
    // 0.000012345, precision 5 and scale 9 give -5, which stays in plain notation.
    int exp = bd.precision() - bd.scale() - 1;
    if (exp >= 15 || exp < -9) {
      String digits = bd.unscaledValue().toString();
      buf.append(digits.charAt(0));
      if (digits.length() > 1) {
        buf.append(point);
        buf.append(digits.substring(1));
      }
      buf.append('E');
      buf.append(exp < 0 ? '-' : '+');
      if (Math.abs(exp) < 10)
        buf.append('0');
      buf.appendNumber(Math.abs(exp));
      return;
    }
    // toPlainString never uses an exponent, and the '.' is swapped for the style's separator
    // character by character.
    String plain = bd.toPlainString();
    for (int i = 0; i < plain.length(); i++) {
      char c = plain.charAt(i);
      buf.append(c == '.' ? point : c);
    }
  }

  /**
   * Splits the magnitude of <code>value</code> into digit groups. With <code>mode</code> -1 the
   * value is rounded to <code>digits</code> decimals and the groups are the integer and fraction
   * digits. With mode 0 it is written in scientific notation with <code>digits</code> mantissa
   * digits, <code>intDigits</code> of them before the point (with more than one, the exponent is
   * a multiple of that count); the third group is then the exponent. At most
   * <code>maxIndex + 1</code> significant digits are kept; <code>round</code> rounds half up
   * rather than cutting off.
   */
  public void split(double value, int digits, int mode, int maxIndex, boolean round, int intDigits) {
    // DOWN applies when round is false, so 1.99 with no decimals yields "1" rather than "2".
    RoundingMode rm = round ? RoundingMode.HALF_UP : RoundingMode.DOWN;
    firstDigits.clear();
    secondDigits.clear();
    thirdDigits.clear();
    negativeExponent = false;
    double v = Math.abs(value);
    // Rounding to maxIndex + 1 significant digits comes before the decimal rounding. With maxIndex
    // 14, 2.675 (stored just below 2.675) first becomes 2.67500000000000 and then rounds half up
    // to 2.68 at two decimals.
    BigDecimal bd = v == 0 ? BigDecimal.ZERO : new BigDecimal(v).round(new MathContext(maxIndex + 1, rm));
    if (mode < 0) {
      bd = bd.setScale(Math.max(digits, 0), rm);
    } else {
      int exp = 0;
      // whole is the count of mantissa integer digits, and decimals the count of mantissa fraction
      // digits.
      int whole = Math.max(intDigits, 1);
      int decimals = Math.max(digits - intDigits, 0);
      if (bd.signum() != 0) {
        exp = bd.precision() - bd.scale() - 1;
        // With intDigits 3 and digits 5, 12345 has first-digit exponent 4, which is floored to 3;
        // the mantissa 12.345 then rounds half up to 12.35. With intDigits 1 and digits 3, the
        // exponent stays 4 and the mantissa is 1.23.
        exp = intDigits > 1 ? Math.floorDiv(exp, whole) * whole : exp - (whole - 1);
        BigDecimal m = bd.movePointLeft(exp).setScale(decimals, rm);
        // Rounding can add an integer digit. With three digits, 9.996 gives 10.00, so the exponent
        // grows by one step (here to 1) and the mantissa is rounded again from bd, giving 1.00.
        if (m.precision() - m.scale() > whole) {
          // rounding carried into another integer digit
          exp += intDigits > 1 ? whole : 1;
          m = bd.movePointLeft(exp).setScale(decimals, rm);
        }
        bd = m;
      }
      negativeExponent = exp < 0;
      // An exponent of 0 leaves thirdDigits empty.
      if (exp != 0)
        thirdDigits.appendNumber(Math.abs(exp));
    }
    // Uses the rounded value, so -0.004 at two decimals is not marked negative.
    negative = value < 0 && bd.signum() != 0;
    String plain = bd.toPlainString();
    int dot = plain.indexOf('.');
    String intPart = dot < 0 ? plain : plain.substring(0, dot);
    String fracPart = dot < 0 ? "" : plain.substring(dot + 1);
    // Leading zeros are dropped, so 0.5 gives an empty firstDigits and "5" in secondDigits.
    // Trailing fraction zeros go too, so 1.50 gives "1" and "5".
    int i = 0;
    while (i < intPart.length() && intPart.charAt(i) == '0')
      i++;
    firstDigits.append(intPart.substring(i));
    int j = fracPart.length();
    while (j > 0 && fracPart.charAt(j - 1) == '0')
      j--;
    secondDigits.append(fracPart.substring(0, j));
  }

  /**
   * Splits the magnitude of <code>value</code> into a whole part (only when
   * <code>wholeDigits</code> is not 0) and a fraction, whose denominator is
   * <code>fixedDenominator</code> when that is not 0, or else the best one with at most
   * <code>denominatorDigits</code> digits.
   */
  public void splitFraction(double value, int wholeDigits, int denominatorDigits, int fixedDenominator) {
    negative = value < 0;
    double v = Math.abs(value);
    // Without a whole-number part the fraction takes the full value, so 2.3 over a fixed 8 becomes
    // 18/8.
    wholePart = wholeDigits != 0 ? Math.floor(v) : 0;
    double frac = v - wholePart;
    if (fixedDenominator > 0) {
      denominator = fixedDenominator;
      // With a whole part, 2.3 over 8 gives 2 and round(2.4) = 2, that is 2 2/8.
      numerator = Math.round(frac * fixedDenominator);
    } else {
      // denominatorDigits 2 gives a limit of 99. The digit count is clamped to 1..7, so the limit
      // stays between 9 and 9,999,999 and fits an int.
      int maxDen = 1;
      for (int i = 0; i < Math.min(Math.max(denominatorDigits, 1), 7); i++)
        maxDen *= 10;
      maxDen--;
      bestFraction(frac, Math.max(maxDen, 1));
    }
    // Rounding can reach the denominator. Over 8, 2.97 gives round(7.76) = 8, which becomes
    // wholePart 3 and numerator 0. This is done only when a whole part is shown.
    if (numerator >= denominator && wholeDigits != 0 && numerator != 0) {
      wholePart += Math.floor(numerator / denominator);
      numerator = numerator % denominator;
    }
    // A value that rounds to nothing shows no minus sign.
    if (wholePart == 0 && numerator == 0)
      negative = false;
  }

  /** Closest fraction to <code>x</code> with a denominator up to <code>maxDen</code>, by continued fractions. */
  private void bestFraction(double x, int maxDen) {
    // x can exceed 1 when no whole part is shown. Only its fractional part f is approximated, and
    // the integer part is added back to the numerator at the end.
    long whole = (long) Math.floor(x);
    double f = x - whole;
    // Seeds of the convergent recurrences p = a·p1 + p0 and q = a·q1 + q0.
    long p0 = 1, q0 = 0, p1 = 0, q1 = 1;
    double r = f;
    long bestP = 0, bestQ = 1;
    // The starting error is f itself, which stands for 0/1; that fraction is kept when nothing
    // closer is found.
    double bestErr = f;
    // Stops after 64 terms or once the remainder is effectively zero. For 0.75 the convergents are
    // 1/1 and 3/4, and the remainder then vanishes.
    for (int k = 0; k < 64 && r > 1e-15; k++) {
      double inv = 1 / r;
      long a = (long) Math.floor(inv);
      long p2 = a * p1 + p0, q2 = a * q1 + q0;
      if (q2 > maxDen) {
        // the best semiconvergent within the limit
        long t = (maxDen - q0) / q1;
        long ps = t * p1 + p0, qs = t * q1 + q0;
        if (qs > 0 && Math.abs((double) ps / qs - f) < bestErr) {
          bestP = ps;
          bestQ = qs;
        }
        break;
      }
      if (Math.abs((double) p2 / q2 - f) < bestErr) {
        bestErr = Math.abs((double) p2 / q2 - f);
        bestP = p2;
        bestQ = q2;
      }
      p0 = p1;
      q0 = q1;
      p1 = p2;
      q1 = q2;
      r = inv - a;
    }
    // 1/1 wins when f lies nearer to one than every candidate, so the numerator becomes whole + 1.
    if (1 - f < bestErr && maxDen >= 1) {
      bestP = 1;
      bestQ = 1;
    }
    numerator = whole * bestQ + bestP;
    denominator = bestQ;
  }
}
