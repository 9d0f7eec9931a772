/*
 * Decides quoting for names in formula text. forSyntax picks one of four shared immutable
 * instances, needsQuoting applies the character checks and the reference check of that instance's
 * style, and append writes the name, doubling quotes when the caller puts it between quotes.
 * append writes no surrounding quotes itself.
 */
package com.selnotia.util;

/**
 * How book and sheet names are written in formula text: which names must stand in quotes and how
 * a name is written between them. A name needs quotes when it is empty, starts with a digit, holds
 * characters other than letters, digits, '_' and '.', or could be read as a cell reference in the
 * reference style of the formula (A1 such as "AB12", or R1C1 such as "R2C3", "R" and "C").
 */
public final class QuoteRules {

  /**
   * forSyntax indexes this table with 2 for R1C1 plus 1 for quote-all, so R1C1 without quote-all
   * is entry 2.
   */
  private static final QuoteRules[] RULES = {
    new QuoteRules(false, false), new QuoteRules(false, true),
    new QuoteRules(true, false), new QuoteRules(true, true)
  };

  private final boolean r1c1;

  private final boolean quoteAll;

  private QuoteRules(boolean r1c1, boolean quoteAll) {
    this.r1c1 = r1c1;
    this.quoteAll = quoteAll;
  }

  /**
   * The rules for a reference style (1 is R1C1, anything else A1) and a quote mode (1 quotes every
   * name, 0 only those that need it).
   */
  public static QuoteRules forSyntax(int syntax, int quoteMode) {
    return RULES[(syntax == 1 ? 2 : 0) + (quoteMode == 1 ? 1 : 0)];
  }

  /**
   * Whether name must be quoted; false for null.
   */
  public boolean needsQuoting(String name) {
    if (name == null)
      return false;
    // The cheapest checks come first: quote-all, empty, leading digit, then each character.
    // Character.isLetterOrDigit accepts non-ASCII letters, so names made of such letters need no
    // quotes by this rule.
    if (quoteAll || name.length() == 0 || Character.isDigit(name.charAt(0)))
      return true;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
        return true;
    }
    // Only a name of plain characters reaches the reference test of its own style. "R2C3" needs
    // quotes under R1C1 but not under A1, and "AB12" the other way round.
    return r1c1 ? looksLikeR1C1(name) : looksLikeA1(name);
  }

  /**
   * Appends name; inside quotes (quoted true) a quote in the name is doubled.
   */
  public void append(CharBuffer out, String name, boolean quoted) {
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // "Bob's" written quoted becomes Bob''s.
      if (quoted && c == '\'')
        out.append('\'');
      out.append(c);
    }
  }

  /** One to three letters followed by digits only, e.g. "A1" or "XFD1048576". */
  private static boolean looksLikeA1(String s) {
    int i = 0;
    int n = s.length();
    // Reads at most four letters so that a fourth can be told apart: "ABCD1" stops at i = 4 and
    // fails the test.
    while (i < n && i < 4 && isAsciiLetter(s.charAt(i)))
      i++;
    // A name of letters only, such as "ABC", is not a reference. The counts are not checked
    // against sheet limits, so "ZZZ9" counts as one.
    if (i == 0 || i > 3 || i == n)
      return false;
    for (int j = i; j < n; j++)
      if (!Character.isDigit(s.charAt(j)))
        return false;
    return true;
  }

  /** "R", "C", or R and/or C parts each followed by digits, e.g. "R1C1", "R2", "C10". */
  private static boolean looksLikeR1C1(String s) {
    // Upper-cased first, so "r2c3" and "rc" match as well.
    String u = s.toUpperCase();
    int i = 0;
    int n = u.length();
    if (i < n && u.charAt(i) == 'R') {
      i++;
      while (i < n && Character.isDigit(u.charAt(i)))
        i++;
    }
    if (i < n && u.charAt(i) == 'C') {
      i++;
      while (i < n && Character.isDigit(u.charAt(i)))
        i++;
    }
    // Each part is optional, so "R", "C", "RC" and "R1C" all match. i > 0 rules out names that
    // start with neither letter, and "R1X" fails because i stops before the end.
    return i > 0 && i == n;
  }

  private static boolean isAsciiLetter(char c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
  }
}
