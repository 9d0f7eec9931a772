/*
 * Holds the layout of one digit section of a number format and, while a value is formatted, a
 * queue of that section's digits. load fills the queue from text, remaining and next hand the
 * digits out in order, and setZeroDigit shifts them into another script's digit range. The layout
 * fields are copied and compared apart from the loaded digits, and reset clears both.
 */
package com.selnotia.util;

/**
 * One digit section of a number format (integer part, fraction or exponent / denominator): how
 * many digit placeholders it has, whether it is left aligned (<code>fixedWidth</code>) and whether
 * it groups thousands. While a value is formatted it also holds the digits of that section and
 * hands them out one by one.
 */
public class DigitBuffer {
  public int digits;
  public boolean fixedWidth;
  public boolean grouping;

  private char[] value = new char[32];
  private int count, pos;
  private char zero = '0';

  public final void reset() {
    digits = 0;
    fixedWidth = false;
    grouping = false;
    prepare();
  }

  /**
   * Copies the layout only; the loaded digits, the read position and the zero digit stay as they
   * were.
   */
  public final void copyFrom(DigitBuffer src) {
    digits = src.digits;
    fixedWidth = src.fixedWidth;
    grouping = src.grouping;
  }

  public final boolean isEqualTo(DigitBuffer src) {
    return digits == src.digits && fixedWidth == src.fixedWidth && grouping == src.grouping;
  }

  /** Drops the digits of a previous value and goes back to western digits. */
  public final void prepare() {
    count = 0;
    pos = 0;
    zero = '0';
  }

  /** Takes the digits of <code>text</code>; any other character in it is skipped. */
  public final void load(CharBuffer text) {
    count = 0;
    pos = 0;
    // The array grows to the text's length, which is always enough since at most every character
    // is a digit; it never shrinks.
    if (value.length < text.length)
      value = new char[text.length];
    // For "1,234.5" the digits kept are 12345, and next hands them out from the first.
    for (int i = 0; i < text.length; i++) {
      char c = text.chars[i];
      if (c >= '0' && c <= '9')
        value[count++] = c;
    }
  }

  /** Digits not handed out yet. */
  public final int remaining() {
    return count - pos;
  }

  /** True when no digit was loaded. */
  public final boolean isBlank() {
    return count == 0;
  }

  /** The next digit, written with the current zero digit. */
  public final char next() {
    // Call only while remaining() is above zero. With zero set to another script's zero digit, the
    // digit '7' comes out as that zero plus 7.
    return (char) (zero + (value[pos++] - '0'));
  }

  /** Writes digits from <code>zeroDigit</code> on, such as the native digits of a script. */
  public final void setZeroDigit(char zeroDigit) {
    zero = zeroDigit;
  }
}
