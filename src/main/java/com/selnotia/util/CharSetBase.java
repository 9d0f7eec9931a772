/*
 * Describes a character set as an ordered list of inclusive Unicode ranges, which a subclass fills
 * through addRange when initialize calls defineRanges. Membership tests scan those ranges. A
 * character counts as a letter or digit only when it is both inside a range and classed that way
 * by Character. These tests drive needsQuotes, which decides whether a sheet or book name must be
 * quoted in a reference.
 */
package com.selnotia.util;

/**
 * A set of characters made of ranges of Unicode, with the category and alias names it is known
 * by. Sets are made for a locale id and shared through the books' record pools.
 */
public abstract class CharSetBase extends BookRecord {
  /**
   * Allocated once when the class loads, so every character set shares one record type.
   */
  private static final int TYPE = allocateTypeId();

  /**
   * starts, ends and rangeNames are parallel arrays indexed by range, and only the first
   * rangeCount entries are valid.
   */
  private char[] starts = new char[8];
  private char[] ends = new char[8];
  private String[] rangeNames = new String[8];
  private int rangeCount;
  private final java.util.List<String> names = new java.util.ArrayList<String>();
  private int localeId;

  protected CharSetBase() {
    super(TYPE, 0, 0);
  }

  /** The record type of character sets. */
  public static int typeId() {
    return TYPE;
  }

  /** Fills the set for <code>localeId</code>; its ranges come from defineRanges. */
  public final void initialize(int localeId) {
    this.localeId = localeId;
    setKey(TYPE, localeId, localeId);
    // Resetting the count makes a repeated initialize replace the ranges rather than add to them.
    rangeCount = 0;
    defineRanges();
  }

  protected abstract void defineRanges();

  protected final void addRange(char first, char last, String name) {
    // All three arrays double together when full, e.g. from 8 to 16 slots on the ninth range, so
    // they always stay the same length.
    if (rangeCount == starts.length) {
      starts = java.util.Arrays.copyOf(starts, rangeCount * 2);
      ends = java.util.Arrays.copyOf(ends, rangeCount * 2);
      rangeNames = java.util.Arrays.copyOf(rangeNames, rangeCount * 2);
    }
    starts[rangeCount] = first;
    ends[rangeCount] = last;
    rangeNames[rangeCount++] = name;
  }

  protected final void addCategory(String name) {
    names.add(name);
  }

  protected final void addAlias(String name) {
    names.add(name);
  }

  public final int getLocaleId() {
    return localeId;
  }

  /**
   * The code a character is compared by in names: ASCII letters in upper case, any other
   * character as it is.
   */
  public final short toCode(char c) {
    return (short) (c >= 'a' && c <= 'z' ? c - 'a' + 'A' : c);
  }

  public final boolean contains(char c) {
    // A linear scan over inclusive bounds, so the order of the ranges does not matter for
    // membership.
    for (int i = 0; i < rangeCount; i++)
      if (c >= starts[i] && c <= ends[i])
        return true;
    return false;
  }

  /** Name of the range holding <code>c</code>, or null when it is outside the set. */
  public final String rangeName(char c) {
    // When ranges overlap, the first listed range that holds c wins.
    for (int i = 0; i < rangeCount; i++)
      if (c >= starts[i] && c <= ends[i])
        return rangeNames[i];
    return null;
  }

  /** A code that may start a code name: a letter. */
  public boolean isNameStart(int code) {
    return isLetter(code);
  }

  /** A code that may follow in a code name: a letter or a digit. */
  public boolean isNameChar(int code) {
    return isLetter(code) || isDigit(code);
  }

  /** True for a decimal digit of this set. */
  public boolean isDigit(int code) {
    // Codes outside 0 to 0xFFFF are rejected before the cast to char, so a negative or too-large
    // code never wraps around to some other character.
    return code >= 0 && code <= 0xFFFF && contains((char) code) && Character.isDigit((char) code);
  }

  public boolean isLetter(int code) {
    return code >= 0 && code <= 0xFFFF && contains((char) code) && Character.isLetter((char) code);
  }

  /**
   * True when a sheet or book name has to be quoted in a reference: it is empty, has a character
   * other than a letter, digit, '_' or '.', or reads as a cell address such as A1 or R1C1.
   */
  public boolean needsQuotes(CharBuffer name) {
    int n = name.length;
    if (n == 0)
      return true;
    for (int i = 0; i < n; i++) {
      char c = name.chars[i];
      // A character passes when it is a letter of this set after ASCII folding, any Java digit,
      // '_' or '.'. Any other character forces quotes.
      if (!(isLetter(toCode(c)) || Character.isDigit(c) || c == '_' || c == '.'))
        return true;
    }
    return looksLikeAddress(name);
  }

  /**
   * Only called with a non-empty name, so c[0] below is in range. E.g. ABC12 is three letters then
   * digits and matches, while ABCD1 has four letters and fails this first test.
   */
  private static boolean looksLikeAddress(CharBuffer name) {
    int i = 0, n = name.length;
    char[] c = name.chars;
    int letters = 0;
    while (i < n && Character.isLetter(c[i]) && c[i] < 128) {
      i++;
      letters++;
    }
    int digits = 0;
    while (i < n && c[i] >= '0' && c[i] <= '9') {
      i++;
      digits++;
    }
    if (i == n && letters >= 1 && letters <= 3 && digits > 0)
      return true;
    // R1C1 style: R, digits, C, digits
    i = 0;
    // An R followed only by digits, or by digits, C and digits, reads as a row or R1C1 address, so
    // R, R5, R5C and R5C7 all match.
    if (i < n && (c[i] == 'R' || c[i] == 'r')) {
      i++;
      while (i < n && c[i] >= '0' && c[i] <= '9')
        i++;
      if (i == n)
        return true;
      if (c[i] == 'C' || c[i] == 'c') {
        i++;
        while (i < n && c[i] >= '0' && c[i] <= '9')
          i++;
        return i == n;
      }
    }
    // A lone C, or C followed only by digits, is a column address in R1C1 style.
    return (n == 1 || allDigits(c, 1, n)) && (c[0] == 'C' || c[0] == 'c');
  }

  private static boolean allDigits(char[] c, int from, int to) {
    for (int i = from; i < to; i++)
      if (c[i] < '0' || c[i] > '9')
        return false;
    // An empty span counts as not all digits.
    return from < to;
  }

  public boolean isLetterOrDigit(int code) {
    return isLetter(code) || isDigit(code);
  }

  public char toUpperCase(char c) {
    return contains(c) ? Character.toUpperCase(c) : c;
  }

  /** True when both codes stand for the same character in the same case. */
  public boolean matchesCase(int code1, int code2) {
    return code1 == code2;
  }
}
