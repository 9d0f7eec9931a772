/*
 * Builds, for one locale id, the separators, currency, AM/PM text and month and day names that
 * number and date formats need, taking them from the Java platform's locale data when the record
 * is made. The fields stay fixed after construction; only the format tokens are made later, on
 * first request, and then kept.
 */
package com.selnotia.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The number and date symbols of one locale, as number formats show them: separators, currency,
 * AM/PM text and the names of months and days. Shared by the books of that locale through their
 * record pools.
 */
public class FormatTable extends BookRecord implements ValueFormatter {
  /** Locale kind of Japanese, whose calendar counts years by era. */
  public static final int KIND_JAPANESE = 6;
  public static final int KIND_WESTERN = 0;

  public final int localeId;
  public final int localeKind;
  public final Locale locale;
  /** True for a script with digits of its own that formats may ask for. */
  public final boolean nativeDigits;

  /** The decimal separator, also the pattern numbers are written with when no format applies. */
  public final NumberPattern decimalSeparator;
  public final NumberPattern groupSeparator;
  public final NumberPattern currencySymbol;
  public final NumberPattern escapeChar = new NumberPattern('\\');
  public final NumberPattern dateSeparator;
  public final NumberPattern timeSeparator;
  public final NumberPattern amPmText;

  private final String[] months, shortMonths, days, shortDays;
  private FormatTokens tokens;

  FormatTable(int buildId, int localeId) {
    super(TYPE, buildId, localeId);
    this.localeId = localeId;
    this.locale = BookSupport.localeOf(localeId);
    // Only Japanese counts as the era kind and only Thai as having native digits; every other
    // language is western.
    this.localeKind = "ja".equals(locale.getLanguage()) ? KIND_JAPANESE : KIND_WESTERN;
    this.nativeDigits = "th".equals(locale.getLanguage());
    DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(locale);
    decimalSeparator = NumberPattern.decimalSeparator(dfs.getDecimalSeparator());
    groupSeparator = new NumberPattern(dfs.getGroupingSeparator());
    String currency = dfs.getCurrencySymbol();
    // A one-character symbol uses the char pattern and a longer one the string pattern.
    currencySymbol = currency.length() > 1 ? new NumberPattern(currency) : new NumberPattern(currency.charAt(0));
    // the table of no locale (stored format codes) separates dates with '/', as US English does
    dateSeparator = new NumberPattern(separatorOf(DateFormat.getDateInstance(DateFormat.SHORT, locale.getLanguage().isEmpty() ? Locale.US : locale), '/'));
    // Time fields are split by the first separator of the short time pattern, as in "HH:mm", which
    // gives ':'.
    timeSeparator = new NumberPattern(separatorOf(DateFormat.getTimeInstance(DateFormat.SHORT, locale), ':'));
    DateFormatSymbols names = DateFormatSymbols.getInstance(locale);
    String[] ampm = names.getAmPmStrings();
    // The two strings are joined with '/', AM first, then PM.
    amPmText = new NumberPattern(ampm[0] + "/" + ampm[1]);
    months = names.getMonths();
    shortMonths = names.getShortMonths();
    days = names.getWeekdays();
    shortDays = names.getShortWeekdays();
  }

  /**
   * Allocated when the class is initialized, before any constructor passes it to BookRecord.
   */
  static final int TYPE = allocateTypeId();

  /** The first character between the fields of a date or time pattern. */
  private static char separatorOf(DateFormat format, char fallback) {
    if (!(format instanceof SimpleDateFormat))
      return fallback;
    String p = ((SimpleDateFormat) format).toPattern();
    boolean quoted = false;
    for (int i = 0; i < p.length(); i++) {
      // Quoted literal text and spaces are skipped: "dd.MM.yy" gives '.', while "d MMM y" has no
      // separator and gives the fallback.
      char c = p.charAt(i);
      if (c == '\'')
        quoted = !quoted;
      else if (!quoted && !Character.isLetter(c) && c != ' ')
        return c;
    }
    return fallback;
  }

  /** Formula text in this table's locale, asked for with the table's id as the book's getOptions does. */
  public FormulaOptions getFormulaOptions() {
    return FormulaOptions.forLocale(locale, localeId);
  }

  /** Name of month 1 to 12. */
  public String monthName(int month) {
    // getMonths is indexed from 0, hence month - 1; month must be 1 to 12.
    return months[month - 1];
  }

  public String shortMonthName(int month) {
    return shortMonths[month - 1];
  }

  /** Name of weekday 1 (Sunday) to 7. */
  public String dayName(int weekday) {
    // getWeekdays leaves index 0 empty and starts at 1 for Sunday, so the weekday serves as the
    // index directly.
    return days[weekday];
  }

  public String shortDayName(int weekday) {
    return shortDays[weekday];
  }

  /** The format tokens of this locale, made on first use. */
  synchronized FormatTokens tokens() {
    // Synchronized, so callers that ask first at the same time all get the same FormatTokens.
    if (tokens == null)
      tokens = new FormatTokens(this);
    return tokens;
  }
}
