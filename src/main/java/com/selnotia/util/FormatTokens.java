/*
 * Collects, for the format table it is built from, the tokens that format code text is read with,
 * and derives from them two sets of characters that count as tokens: one for number sections and
 * one for date sections. The constructor fills the calendar-specific tokens from the table's
 * locale kind and native-digit setting. It then adds each available token's character to
 * numberSpecials and dateSpecials, once per set. Instances are obtained through
 * FormatTable.tokens(), via of or forLocale, and tokenOf maps a single character of format text to
 * the code it is read as.
 */
package com.selnotia.util;

/**
 * The tokens of number format codes as written for one locale: digit placeholders, date and time
 * letters, brackets, colour names and condition operators, plus the characters that must be
 * escaped to stand as literals in a number or a date section.
 */
public class FormatTokens {
  public final NumberPattern general = new NumberPattern("General");
  public final NumberPattern sectionSeparator = new NumberPattern(';');
  public final NumberPattern openBracket = new NumberPattern('[');
  public final NumberPattern closeBracket = new NumberPattern(']');
  public final NumberPattern quote = new NumberPattern('"');
  public final NumberPattern fill = new NumberPattern('*');
  public final NumberPattern skip = new NumberPattern('_');
  public final NumberPattern zeroDigit = new NumberPattern('0');
  public final NumberPattern hashDigit = new NumberPattern('#');
  public final NumberPattern questionDigit = new NumberPattern('?');
  public final NumberPattern percent = new NumberPattern('%');
  public final NumberPattern exponent = new NumberPattern('E');
  public final NumberPattern slash = new NumberPattern('/');
  public final NumberPattern textMarker = new NumberPattern('@');
  public final NumberPattern amPm = new NumberPattern("AM/PM");
  public final NumberPattern amPmShort = new NumberPattern("A/P");
  public final NumberPattern year = new NumberPattern('y');
  public final NumberPattern month = new NumberPattern('m');
  public final NumberPattern day = new NumberPattern('d');
  public final NumberPattern hour = new NumberPattern('h');
  /**
   * month and minute share the letter m, and only month is entered in the special sets, so the
   * character reaches each set once either way.
   */
  public final NumberPattern minute = new NumberPattern('m');
  public final NumberPattern second = new NumberPattern('s');
  /** Colour names by colour index; the last one takes a palette number, as in "Color10". */
  public final NumberPattern[] colors = {
      new NumberPattern("Black"), new NumberPattern("Blue"), new NumberPattern("Cyan"),
      new NumberPattern("Green"), new NumberPattern("Magenta"), new NumberPattern("Red"),
      new NumberPattern("White"), new NumberPattern("Yellow"), new NumberPattern("Color") };
  /** Condition operators by compare code: &lt;=, &gt;=, &lt;&gt;, &lt;, =, &gt;. */
  public final NumberPattern[] comparisons = {
      new NumberPattern("<="), new NumberPattern(">="), new NumberPattern("<>"),
      new NumberPattern('<'), new NumberPattern('='), new NumberPattern('>') };

  // Tokens of other calendars and scripts; unavailable unless the locale has them.
  public final NumberPattern era;
  public final NumberPattern eraYear;
  public final NumberPattern localWeekday;
  public final NumberPattern yearAlt;
  public final NumberPattern monthAlt;
  public final NumberPattern dayAlt;
  public final NumberPattern yearVariant;
  public final NumberPattern hourAlt;
  public final NumberPattern minuteAlt;
  public final NumberPattern secondAlt;
  /**
   * Made only when the table asks for native digits; it is entered in neither numberSpecials nor
   * dateSpecials.
   */
  public final NumberPattern nativeDigitMarker;

  /** Characters read as tokens in a number section, and in a date section. */
  public final CharBuffer numberSpecials = new CharBuffer();
  public final CharBuffer dateSpecials = new CharBuffer();

  /**
   * Kept for tokenOf, which reads the table's decimal and group separators on every call.
   */
  private final FormatTable symbols;

  FormatTokens(FormatTable symbols) {
    this.symbols = symbols;
    // The Japanese kind alone gets real g, e and a tokens; every other kind gets one shared
    // pattern built from NumberPattern.NONE in their place.
    boolean japanese = symbols.localeKind == FormatTable.KIND_JAPANESE;
    NumberPattern none = new NumberPattern(NumberPattern.NONE);
    era = japanese ? new NumberPattern('g') : none;
    eraYear = japanese ? new NumberPattern('e') : none;
    localWeekday = japanese ? new NumberPattern('a') : none;
    // The chained assignment makes every alternate and variant token the same none instance,
    // whatever the locale kind.
    yearAlt = monthAlt = dayAlt = yearVariant = none;
    hourAlt = minuteAlt = secondAlt = none;
    nativeDigitMarker = symbols.nativeDigits ? new NumberPattern('!') : none;

    // a date or time letter would turn a number section into a date section
    NumberPattern[] numberTokens = { zeroDigit, hashDigit, questionDigit, percent, exponent, slash,
        textMarker, quote, fill, skip, openBracket, closeBracket, sectionSeparator,
        symbols.decimalSeparator, symbols.groupSeparator, symbols.escapeChar, year, month, day,
        hour, second, amPm, amPmShort, general };
    for (NumberPattern t : numberTokens)
      addSpecial(numberSpecials, t);
    // Unlike the number list, this one leaves out percent, exponent and the decimal and group
    // separators, and adds the table's date and time separators and the era tokens.
    NumberPattern[] dateTokens = { year, month, day, hour, second, slash, quote, fill, skip,
        openBracket, closeBracket, sectionSeparator, textMarker, zeroDigit, symbols.dateSeparator,
        symbols.timeSeparator, symbols.escapeChar, era, eraYear, localWeekday, hashDigit,
        questionDigit, general };
    for (NumberPattern t : dateTokens)
      addSpecial(dateSpecials, t);
    // The AM/PM tokens are entered after the loop, so they come last in dateSpecials unless their
    // character is already there.
    addSpecial(dateSpecials, amPm);
    addSpecial(dateSpecials, amPmShort);
  }

  /** Adds the first character of a token, once. */
  private static void addSpecial(CharBuffer list, NumberPattern t) {
    // The find check keeps each character once per set, so a table whose date separator is also
    // '/' gets a single '/' in dateSpecials.
    if (t.isAvailable() && list.find(0, t.symbol) < 0)
      list.append(t.symbol);
  }

  /** The tokens for the symbols of <code>symbols</code>, made once per table. */
  public static FormatTokens of(Workbook book, FormatTable symbols) {
    // A null table falls back to the book's format factory, so in that case book must not be null.
    if (symbols == null)
      symbols = book.getFormatFactory();
    return symbols.tokens();
  }

  /** The tokens of the format table that the book uses for <code>localeId</code>. */
  public static FormatTokens forLocale(Workbook book, int localeId) {
    // Without a book, a standalone table is made for the id, which is passed as both of its locale
    // arguments.
    FormatTable table = book != null ? book.getFormatById(localeId) : BookSupport.createFormatTable(null, localeId, localeId);
    return table.tokens();
  }

  /** The code that <code>c</code> is read as in format text of this locale. */
  public short tokenOf(char c) {
    // The table's separators are checked before the letter rule, so they keep their own codes
    // whatever character they are.
    if (c == symbols.decimalSeparator.symbol)
      return symbols.decimalSeparator.code;
    if (c == symbols.groupSeparator.symbol)
      return symbols.groupSeparator.code;
    // ASCII lowercase letters are read as upper case, e.g. 'y' (121) becomes 'Y' (89); any other
    // character, including non-ASCII letters, is its own code.
    return (short) (c >= 'a' && c <= 'z' ? c - ('a' - 'A') : c);
  }
}
