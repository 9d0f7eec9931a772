/*
 * Pairs a constant's text with the boolean read from it and with the book context it belongs to;
 * matching and writing go through CharBuffer using that text.
 */
package com.selnotia.util;

/**
 * One of the two logical constants of a book, with the text it is written and read as.
 */
public class BooleanValue {
  private final Mutable context;
  private final String text;
  private final boolean value;

  public BooleanValue(Mutable context, String text) {
    this.context = context;
    this.text = text;
    // parseBoolean gives true only for "true" in any case: "TRUE" gives true, any other text gives
    // false.
    this.value = Boolean.parseBoolean(text);
  }

  public final boolean booleanValue() {
    return value;
  }

  public final String getText() {
    return text;
  }

  /** True when <code>chars</code> is this constant's text, in any case. */
  public final boolean matches(CharBuffer chars) {
    return chars.matches(text);
  }

  public final void appendTo(CharBuffer buf) {
    buf.append(text);
  }

  /** The book context the constant belongs to. */
  public final Mutable getContext() {
    return context;
  }

  @Override
  public String toString() {
    return text;
  }
}
