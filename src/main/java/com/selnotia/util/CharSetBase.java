package com.selnotia.util;

/**
 * A set of characters made of ranges of Unicode, with the category and alias names it is known
 * by. Sets are made for a locale id and shared through the books' record pools.
 */
public abstract class CharSetBase extends BookRecord {
  private static final int TYPE = 0x435342;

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
    rangeCount = 0;
    defineRanges();
  }

  protected abstract void defineRanges();

  protected final void addRange(char first, char last, String name) {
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
    for (int i = 0; i < rangeCount; i++)
      if (c >= starts[i] && c <= ends[i])
        return true;
    return false;
  }

  /** Name of the range holding <code>c</code>, or null when it is outside the set. */
  public final String rangeName(char c) {
    for (int i = 0; i < rangeCount; i++)
      if (c >= starts[i] && c <= ends[i])
        return rangeNames[i];
    return null;
  }

  /** True for a decimal digit of this set. */
  public boolean isDigit(int code) {
    return code >= 0 && code <= 0xFFFF && contains((char) code) && Character.isDigit((char) code);
  }

  public boolean isLetter(int code) {
    return code >= 0 && code <= 0xFFFF && contains((char) code) && Character.isLetter((char) code);
  }

  /** True when both codes stand for the same character in the same case. */
  public boolean matchesCase(int code1, int code2) {
    return code1 == code2;
  }
}
