package com.selnotia.util;

/**
 * The text a number format makes of a cell value, with what the format adds to it: a colour, a
 * character repeated to fill the cell and the spaces that stand for the width of other characters.
 */
public class CellText extends CharBuffer {
  public boolean hasColor;
  /** Colour index chosen by the format, valid while hasColor is set. */
  public int color;
  /** Position where the fill character is repeated, or -1 for none. */
  public int fillPos = -1;
  public char fillChar;
  /** Writes two-digit years with four digits. */
  public boolean longYear;

  @Override
  public void clear() {
    super.clear();
    hasColor = false;
    color = 0;
    fillPos = -1;
    fillChar = 0;
  }

  /** Replaces the text by <code>count</code> times <code>c</code>, repeated to fill the cell. */
  public final void fill(char c, int count) {
    super.clear();
    for (int i = 0; i < count; i++)
      append(c);
    fillPos = 0;
    fillChar = c;
  }

  /** Puts a space as wide as <code>c</code> at <code>index</code>. */
  public final void appendSpaceFor(char c, int index) {
    insert(Character.isWhitespace(c) ? c : ' ', index);
  }

  /** Puts spaces as wide as the text of <code>token</code> at <code>index</code>. */
  public final void appendSpaceForToken(NumberPattern token, int index) {
    for (int i = 0; i < token.width(); i++)
      insert(' ', index);
  }
}
