/*
 * Reads a span of a character array from left to right, keeping a parallel array of folded codes
 * so callers can test characters without folding each one. The set methods fill the codes and
 * reset the read position. The read methods then either move past a token, number, integer or
 * date, or leave the position as it was on failure. A successful read records where it began in a
 * mark, which undo returns to. Indexes are absolute into source and tokens, so start may be above
 * 0 when the text is borrowed from another array.
 */
package com.selnotia.util;

/**
 * A piece of text read token by token. The characters are <code>source[start]</code> to
 * <code>source[end - 1]</code>; <code>tokens</code> holds the preparsed code of each character
 * (the character with ASCII letters folded to upper case) at the same index, and <code>pos</code>
 * is the read position. The book context pools these objects: a rich text owns its characters,
 * a plain one reads those of a string, array or buffer it was set from.
 */
public class ComplexParser {
  /** Link of the book context's free lists. */
  ComplexParser next;
  /** True while the characters are this object's own. */
  boolean rich;

  public char[] source;
  /**
   * Indexed like source rather than from start, so it must be at least end long; setRange grows it
   * as needed.
   */
  public short[] tokens = new short[16];
  public int start, end, pos;
  public final CharSetBase charSet;

  /** Run length of the last matchToken. */
  public int matchCount;
  public int intValue;
  /** The number read by the last parseNumber. */
  public double number;
  /** Position before the last accepting read, restored by undo. */
  private int mark;

  public ComplexParser(Workbook book) {
    this(book != null ? book.getCharSet() : UnicodeCharSet.getInstance(null));
  }

  /** Text read with the letters and digits of <code>charSet</code>. */
  public ComplexParser(CharSetBase charSet) {
    this.charSet = charSet;
  }

  //--------------------------------------------------------------------
  // Setting the text
  //--------------------------------------------------------------------

  /** Copies the characters of <code>text</code> into storage of its own. */
  public final void setString(String text) {
    // A null text reads as empty.
    int n = text != null ? text.length() : 0;
    // A new array is taken unless the current one is already this object's own and large enough.
    // So an array borrowed through setChars, setText or setBuffer is never written over.
    if (!rich || source == null || source.length < n)
      source = new char[Math.max(n, 16)];
    rich = true;
    if (n > 0)
      text.getChars(0, n, source, 0);
    setRange(0, n);
  }

  public final void setText(String text) {
    setString(text);
  }

  /** Reads <code>len</code> characters of <code>chars</code> from <code>from</code> on, without copying them. */
  public final void setChars(char[] chars, int from, int len) {
    rich = false;
    // The caller's array is read in place, so later changes to it show through until the next set.
    // tokens, however, keeps the codes taken now.
    source = chars;
    setRange(from, from + len);
  }

  /** Reads the characters of <code>other</code> not yet read, from its read position. */
  public final void setText(ComplexParser other) {
    rich = false;
    // Shares other's array; other's read position is not changed.
    source = other.source;
    setRange(other.pos, other.end);
  }

  /** Reads the characters of <code>buf</code>, without copying them. */
  public final void setBuffer(CharBuffer buf) {
    rich = false;
    source = buf.chars;
    setRange(0, buf.length);
  }

  private void setRange(int from, int to) {
    start = from;
    end = to;
    pos = mark = from;
    // Grows to the larger of to and double the old size. The old codes are not kept, since every
    // index from from to to is refilled below.
    if (tokens.length < to)
      tokens = new short[Math.max(to, tokens.length * 2)];
    for (int i = from; i < to; i++) {
      char c = source[i];
      // Only ASCII a to z are folded; every other character keeps its own value as its code. E.g.
      // 'q' becomes 'Q' and 'é' stays 'é'.
      tokens[i] = (short) (c >= 'a' && c <= 'z' ? c - ('a' - 'A') : c);
    }
  }

  //--------------------------------------------------------------------
  // Reading
  //--------------------------------------------------------------------

  public final boolean atEnd() {
    return pos >= end;
  }

  public final int remaining() {
    return end - pos;
  }

  /** The token at the read position, or 0 at the end. */
  public final short peek() {
    return pos < end ? tokens[pos] : 0;
  }

  /** The token <code>offset</code> places from the read position, or 0 outside the text. */
  public final short peekAt(int offset) {
    int i = pos + offset;
    // A negative offset may look back, but never before start.
    return i >= start && i < end ? tokens[i] : 0;
  }

  /** The token at the read position, moving past it; 0 at the end. */
  public final short next() {
    return pos < end ? tokens[pos++] : 0;
  }

  /** The character at the read position, moving past it; 0 at the end. */
  public final char read() {
    return pos < end ? source[pos++] : 0;
  }

  /** The character <code>offset</code> places from the read position. */
  public final char charAt(int offset) {
    // There is no range check, so pos + offset must lie inside source.
    return source[pos + offset];
  }

  public final void advance() {
    if (pos < end)
      pos++;
  }

  public final void back() {
    if (pos > start)
      pos--;
  }

  /** Moves to the end, leaving nothing to read. */
  public final void finish() {
    pos = end;
  }

  public final void skipChars(int count) {
    // Clamped at end, so skipping too far leaves the parser at the end.
    pos = Math.min(pos + count, end);
  }

  /** Goes back to where the last accept, match or number read began. */
  public final void undo() {
    pos = mark;
  }

  /** Absolute index of the next <code>code</code> from the read position, or -1. */
  public final int indexOfChar(short code) {
    // Searches the folded codes, in which ASCII lower-case letters never occur, so a letter must
    // be passed in upper case.
    for (int i = pos; i < end; i++)
      if (tokens[i] == code)
        return i;
    return -1;
  }

  /** Absolute index of the next occurrence of <code>token</code>, or -1. */
  public final int findToken(NumberPattern token) {
    // A token that is not available never matches.
    if (!token.isAvailable())
      return -1;
    for (int i = pos; i < end; i++)
      if (matchesAt(i, token))
        return i;
    return -1;
  }

  /** The token that follows the run of equal tokens at the read position, or 0. */
  public final short adjacentToken() {
    int i = pos;
    if (i >= end)
      return 0;
    short t = tokens[i];
    // E.g. at yyyy-mm, the run of Y codes is skipped and '-' is returned.
    while (i < end && tokens[i] == t)
      i++;
    return i < end ? tokens[i] : 0;
  }

  private boolean matchesAt(int i, NumberPattern token) {
    // A one-character token matches by its folded code or by sameLetter against its symbol. A word
    // token needs every letter to match and must fit before end.
    if (token.letters == null)
      return tokens[i] == token.code || CharBuffer.sameLetter(source[i], token.symbol);
    char[] w = token.letters;
    if (i + w.length > end)
      return false;
    for (int j = 0; j < w.length; j++)
      if (!CharBuffer.sameLetter(source[i + j], w[j]))
        return false;
    return true;
  }

  /** Moves past <code>token</code> when the text continues with it. */
  public final boolean accept(NumberPattern token) {
    if (pos >= end || !token.isAvailable() || !matchesAt(pos, token))
      return false;
    // mark is set only on success, so a failed accept leaves undo pointing at the previous read.
    mark = pos;
    pos += token.width();
    return true;
  }

  public final boolean acceptText(NumberPattern token) {
    return accept(token);
  }

  public final boolean acceptChar(short code) {
    if (pos < end && tokens[pos] == code) {
      mark = pos++;
      return true;
    }
    return false;
  }

  /**
   * Moves past a word token, or past a run of a one-letter token such as "yyyy", leaving the
   * run length in <code>matchCount</code>.
   */
  public final boolean matchToken(NumberPattern token) {
    if (pos >= end || !token.isAvailable())
      return false;
    if (token.letters != null) {
      if (!matchesAt(pos, token))
        return false;
      mark = pos;
      pos += token.letters.length;
      matchCount = 1;
      return true;
    }
    // A one-character token is counted as a run. E.g. at yyyy-mm, with a token that matches y, the
    // run stops at '-', moving 4 places and leaving matchCount at 4.
    int i = pos;
    while (i < end && matchesAt(i, token))
      i++;
    if (i == pos)
      return false;
    mark = pos;
    matchCount = i - pos;
    pos = i;
    return true;
  }

  /** Reads decimal digits into <code>intValue</code>; false when none follow. */
  public final boolean parseInt() {
    int i = pos;
    long v = 0;
    // Accumulates in a long and stops once the value passes Integer.MAX_VALUE, so v * 10 + 9
    // cannot overflow. E.g. 2147483648 ends above the limit and is refused without moving.
    while (i < end && source[i] >= '0' && source[i] <= '9' && v <= Integer.MAX_VALUE)
      v = v * 10 + (source[i++] - '0');
    if (i == pos || v > Integer.MAX_VALUE)
      return false;
    mark = pos;
    pos = i;
    intValue = (int) v;
    return true;
  }

  /** Reads hexadecimal digits into <code>intValue</code>; false when none follow. */
  public final boolean parseHexInt() {
    int i = pos, v = 0;
    // At most 8 digits, the width of an int. E.g. FFFFFFFF fills all 32 bits and gives -1.
    while (i < end && i - pos < 8 && Character.digit(source[i], 16) >= 0)
      v = (v << 4) | Character.digit(source[i++], 16);
    if (i == pos)
      return false;
    mark = pos;
    pos = i;
    intValue = v;
    return true;
  }

  /**
   * With a decimal separator token, reads a number written with it into <code>number</code>;
   * with any other token, accepts the token.
   */
  public final boolean tryParse(NumberPattern token) {
    return token.decimal ? parseNumber(token) : accept(token);
  }

  /**
   * Reads a number with an optional sign, <code>decimalSeparator</code> before the decimals
   * and an optional exponent, into <code>number</code>; false, not moving, when no digit follows.
   */
  public final boolean parseNumber(NumberPattern decimalSeparator) {
    int i = pos;
    StringBuilder sb = new StringBuilder();
    // The digits are copied into a Java number string, with the separator turned into '.', and
    // parsed at the end with Double.parseDouble.
    if (i < end && (source[i] == '-' || source[i] == '+'))
      sb.append(source[i++]);
    int digits = 0;
    while (i < end && source[i] >= '0' && source[i] <= '9') {
      sb.append(source[i++]);
      digits++;
    }
    // The separator is compared exactly, without case folding. It is taken only with a digit
    // before or after it, so 5. and .5 both read but a lone separator does not.
    if (i < end && source[i] == decimalSeparator.symbol) {
      int j = i + 1;
      int decimals = 0;
      StringBuilder frac = new StringBuilder(".");
      while (j < end && source[j] >= '0' && source[j] <= '9') {
        frac.append(source[j++]);
        decimals++;
      }
      if (decimals > 0 || digits > 0) {
        sb.append(frac);
        digits += decimals;
        i = j;
      }
    }
    if (digits == 0)
      return false;
    // An exponent is taken only with at least one digit. In 2e the e is left unread and the number
    // is 2.
    if (i < end && (source[i] == 'e' || source[i] == 'E')) {
      int j = i + 1;
      StringBuilder exp = new StringBuilder("E");
      if (j < end && (source[j] == '-' || source[j] == '+'))
        exp.append(source[j++]);
      int expDigits = 0;
      while (j < end && source[j] >= '0' && source[j] <= '9') {
        exp.append(source[j++]);
        expDigits++;
      }
      if (expDigits > 0) {
        sb.append(exp);
        i = j;
      }
    }
    // mark is set only here, after every check has passed, so a failed read leaves both pos and
    // mark as they were.
    mark = pos;
    pos = i;
    number = Double.parseDouble(sb.toString());
    return true;
  }

  /**
   * Reads an integer with an optional sign into <code>intValue</code>; false, not moving, when
   * none follows or it lies outside <code>min</code> to <code>max</code>.
   */
  public final boolean parseInt(int min, int max) {
    int save = pos;
    if (!parseInteger())
      return false;
    // An out-of-range value puts pos back, e.g. 13 with a max of 12 leaves the 13 unread.
    if (intValue < min || intValue > max) {
      pos = save;
      return false;
    }
    return true;
  }

  /** Reads an integer with an optional sign into <code>intValue</code>. */
  public final boolean parseInteger() {
    int save = pos;
    // The sign is checked here because parseInt reads digits only.
    boolean negative = pos < end && source[pos] == '-';
    if (pos < end && (source[pos] == '-' || source[pos] == '+'))
      pos++;
    if (!parseInt()) {
      pos = save;
      return false;
    }
    // parseInt marked the position after the sign, so the mark is moved back and undo also
    // restores the sign. Since parseInt refuses values above Integer.MAX_VALUE, -2147483648 is
    // refused too.
    mark = save;
    if (negative)
      intValue = -intValue;
    return true;
  }

  /** Moves past spaces, tabs and line breaks. */
  public final void skipSpaces() {
    while (pos < end && Character.isWhitespace(source[pos]))
      pos++;
  }

  /** True when nothing but white space is left. */
  public final boolean isComplete() {
    for (int i = pos; i < end; i++)
      if (!Character.isWhitespace(source[i]))
        return false;
    return true;
  }

  /** The code of the first character of the text, or 0 for an empty text. */
  public final short firstCode() {
    return start < end ? tokens[start] : 0;
  }

  /** <code>count</code> characters from absolute index <code>from</code> on. */
  public final String substring(int from, int count) {
    return new String(source, from, count);
  }

  /** Moves past <code>text</code>, in any case, when the text continues with it. */
  public final boolean consumeText(String text) {
    int n = text.length();
    if (pos + n > end)
      return false;
    for (int i = 0; i < n; i++)
      if (!CharBuffer.sameLetter(source[pos + i], text.charAt(i)))
        return false;
    mark = pos;
    pos += n;
    return true;
  }

  /** True when the character <code>offset</code> places from the read position is a space. */
  public final boolean isSpaceAt(int offset) {
    int i = pos + offset;
    return i >= start && i < end && Character.isWhitespace(source[i]);
  }

  /** Reads an unsigned whole number that makes up the rest of the text into <code>intValue</code>. */
  public final boolean parseIndex() {
    int save = pos;
    // The number must end the text exactly; trailing spaces make it fail and put pos back.
    if (parseInt() && pos == end)
      return true;
    pos = save;
    return false;
  }

  /**
   * Reads a date literal closed by '#', as year-month-day or month/day/year with an optional
   * time of hours, minutes and seconds, into <code>number</code> as a date serial.
   */
  public final boolean parseDateLiteral() {
    // If the read position is on an opening '#', that '#' is found first and the empty text fails,
    // so the caller has to move past it beforehand.
    int close = indexOfChar((short) '#');
    if (close < 0)
      return false;
    String text = new String(source, pos, close - pos).trim();
    // The separator captured in group 2 must be repeated, so a mixed form such as 1-2/3 is
    // refused.
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(\\d{1,4})([-/])(\\d{1,2})\\2(\\d{1,4})(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?").matcher(text);
    if (!m.matches())
      return false;
    int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3)), c = Integer.parseInt(m.group(4));
    // With '-' the parts are year, month and day; with '/' they are month, day and year.
    int year = m.group(2).equals("-") ? a : c, month = m.group(2).equals("-") ? b : a, day = m.group(2).equals("-") ? c : b;
    if (month < 1 || month > 12 || day < 1 || day > DateFields.daysInMonth(month, year))
      return false;
    double serial = DateFields.serialOf(year, month, day, 0);
    // The read fails when DateFields gives NaN for the date.
    if (Double.isNaN(serial))
      return false;
    if (m.group(5) != null) {
      int h = Integer.parseInt(m.group(5)), min = Integer.parseInt(m.group(6));
      int sec = m.group(7) != null ? Integer.parseInt(m.group(7)) : 0;
      if (h > 23 || min > 59 || sec > 59)
        return false;
      // The time adds a fraction of a day, e.g. 6:00 adds 21600 / 86400 = 0.25.
      serial += (h * 3600 + min * 60 + sec) / 86400.0;
    }
    mark = pos;
    pos = close + 1;
    number = serial;
    return true;
  }

  /** True when both texts hold the same characters, ignoring case. */
  public final boolean sameAs(ComplexParser other) {
    // Compares the whole texts from start to end, whatever their read positions.
    if (other.end - other.start != end - start)
      return false;
    for (int i = 0; i < end - start; i++)
      if (!CharBuffer.sameLetter(source[start + i], other.source[other.start + i]))
        return false;
    return true;
  }

  @Override
  public String toString() {
    return source == null ? "" : new String(source, start, end - start);
  }
}
