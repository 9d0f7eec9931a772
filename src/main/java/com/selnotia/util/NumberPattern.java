/*
 * Describes one token that format parsing compares by code and that writing puts back through
 * symbol or letters. Single-character tokens fold ASCII letters to upper case, so format letters
 * match in either case. Word tokens keep their letters for width and toString. Decimal separator
 * tokens keep their exact character as code and set decimal.
 */
package com.selnotia.util;

/**
 * One symbol of a number format or of number text: a single character such as the decimal
 * separator, or a word such as "General". <code>code</code> is what a parser compares the
 * preparsed input with; a symbol of <code>'\uFFFD'</code> stands for a token the locale lacks.
 */
public class NumberPattern {
  /** The symbol of a token that the locale does not have. */
  public static final char NONE = '\uFFFD';

  public final short code;
  public final char symbol;
  /** The letters of a word token, or null for a single-character token. */
  public final char[] letters;
  /** True for a decimal separator, the token numbers are read with. */
  public final boolean decimal;

  /** A single-character token; the code of an ASCII letter is its upper case. */
  public NumberPattern(char symbol) {
    this.symbol = symbol;
    // 'd' and 'D' both get the code of 'D'; other characters, including non-ASCII letters, keep
    // their own code.
    this.code = (short) (symbol >= 'a' && symbol <= 'z' ? symbol - ('a' - 'A') : symbol);
    this.letters = null;
    this.decimal = false;
  }

  private NumberPattern(char symbol, boolean decimal) {
    this.symbol = symbol;
    // Not folded: a separator's code is exactly its character.
    this.code = (short) symbol;
    this.letters = null;
    this.decimal = decimal;
  }

  /** The decimal separator token of <code>symbol</code>. */
  public static NumberPattern decimalSeparator(char symbol) {
    return new NumberPattern(symbol, true);
  }

  /** A word token; a one-character word is kept as a single-character token. */
  public NumberPattern(String text) {
    this.symbol = text.charAt(0);
    // Word codes use Character.toUpperCase, so unlike the single-character constructor they fold
    // non-ASCII letters too. "General" gets code 'G', seven letters and width 7, and empty text
    // throws at charAt(0).
    this.code = (short) Character.toUpperCase(symbol);
    this.letters = text.length() > 1 ? text.toCharArray() : null;
    this.decimal = false;
  }

  public final boolean isAvailable() {
    return symbol != NONE;
  }

  /** Number of characters the token takes in text. */
  public final int width() {
    return letters != null ? letters.length : 1;
  }

  @Override
  public String toString() {
    return letters != null ? new String(letters) : String.valueOf(symbol);
  }
}
