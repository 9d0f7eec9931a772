/*
 * Appends a number to a CellText in General style and remembers where the text started, so that
 * finish can then replace the decimal point and digits in that text only. format chooses between
 * plain and scientific notation by the decimal exponent of the rounded number, and takes
 * scientific output from the NumberFormatter's split buffers. Calls go format then finish on the
 * same out.
 */
package com.selnotia.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Writes a number the way the General format shows it in a cell: at most eleven characters,
 * switching to scientific notation for numbers too large or too small for that.
 */
public class GeneralFormatter {
  private static final int WIDTH = 11;

  private final CellText out;
  private final NumberFormatter splitter;
  private int start;

  public GeneralFormatter(CellText out, NumberFormatter splitter) {
    this.out = out;
    this.splitter = splitter;
  }

  /**
   * Appends <code>value</code>. A section for negative numbers (compare code 3 against 0) shows
   * the number without its minus sign.
   */
  public void format(double value, int compareOp, double threshold) {
    // finish works from here to the end, so it touches only text appended by the last format call.
    start = out.length;
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      out.append('#');
      return;
    }
    if (value < 0 && !(compareOp == 3 && threshold == 0))
      out.append('-');
    double v = Math.abs(value);
    if (v == 0) {
      out.append('0');
      return;
    }
    // precision minus scale minus one is the exponent of the leading digit: 1234.5 has precision 5
    // and scale 1, giving 3; 0.000123 has precision 3 and scale 6, giving -4.
    BigDecimal bd = new BigDecimal(v).round(new MathContext(15, RoundingMode.HALF_UP));
    int exp = bd.precision() - bd.scale() - 1;
    if (exp >= WIDTH || exp < -9) {
      writeScientific(v);
      return;
    }
    // the integer digits, the point and as many decimals as fit
    int decimals = exp >= 0 ? WIDTH - 2 - exp : WIDTH - 2;
    BigDecimal r = bd.setScale(Math.max(decimals, 0), RoundingMode.HALF_UP);
    // Rounding can add a digit: 99999999999.6 has exp 10 and rounds at scale 0 to 100000000000,
    // whose exponent is 11, so it goes to scientific.
    if (r.precision() - r.scale() - 1 >= WIDTH) {
      writeScientific(v);
      return;
    }
    r = r.stripTrailingZeros();
    if (r.signum() == 0) {
      out.append('0');
      return;
    }
    // toPlainString is needed because stripTrailingZeros turns 100 into 1E+2, which toString would
    // print as is.
    out.append(r.toPlainString());
  }

  private void writeScientific(double v) {
    splitter.split(v, 6, 0, 14, true, 1);
    out.appendBuffer(splitter.firstDigits);
    if (splitter.secondDigits.length > 0) {
      out.append('.');
      out.appendBuffer(splitter.secondDigits);
    }
    out.append('E');
    out.append(splitter.negativeExponent ? '-' : '+');
    // The exponent is padded to two digits: "5" becomes "05", and an empty digit buffer becomes
    // "00".
    if (splitter.thirdDigits.length < 2)
      out.append('0');
    if (splitter.thirdDigits.length == 0)
      out.append('0');
    out.appendBuffer(splitter.thirdDigits);
  }

  /**
   * Puts the locale's decimal separator in place of the point, and writes native digits
   * when asked to.
   */
  public void finish(NumberPattern decimalSeparator, boolean nativeDigits) {
    for (int i = start; i < out.length; i++) {
      char c = out.chars[i];
      if (c == '.')
        out.chars[i] = decimalSeparator.symbol;
      else if (nativeDigits && c >= '0' && c <= '9')
        out.chars[i] = (char) (NATIVE_ZERO + (c - '0'));
    }
  }

  static final char NATIVE_ZERO = '\u0e50';
}
