/*
 * A BookRecord, built per build and locale id, that fills three parallel arrays indexed by format
 * number: the codes, whether a code exists, and whether it was replaced for the locale. The
 * constructor decides from the locale's short time pattern whether the clock is 12-hour, which
 * getDefaultFormatIndex reads. Outside Locale.US it rewrites formats 14 and 22 from the locale's
 * short date pattern through toFormatCode.
 */
package com.selnotia.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The built-in number format codes of a locale, by built-in format number. Numbers 14 and 22,
 * the short date and the date with time, follow the locale's own short date pattern.
 */
public class StyleTable extends BookRecord {
  /**
   * One type id for the whole class, taken once when the class is initialized.
   */
  static final int TYPE = allocateTypeId();

  /**
   * 50 entries, indexed by format number from 0 to 49. Entry 14 is "m/d/yyyy", 22 is "m/d/yyyy
   * h:mm", and 23 to 36 are null.
   */
  public final String[] formats = {
      "General", "0", "0.00", "#,##0", "#,##0.00",
      "\"$\"#,##0_);(\"$\"#,##0)", "\"$\"#,##0_);[Red](\"$\"#,##0)",
      "\"$\"#,##0.00_);(\"$\"#,##0.00)", "\"$\"#,##0.00_);[Red](\"$\"#,##0.00)",
      "0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??", "m/d/yyyy", "d-mmm-yy", "d-mmm", "mmm-yy",
      "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yyyy h:mm", null, null, null, null,
      null, null, null, null, null, null, null, null, null, null,
      "#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)",
      "#,##0.00_);[Red](#,##0.00)", "_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)",
      "_(\"$\"* #,##0_);_(\"$\"* (#,##0);_(\"$\"* \"-\"_);_(@_)",
      "_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)",
      "_(\"$\"* #,##0.00_);_(\"$\"* (#,##0.00);_(\"$\"* \"-\"??_);_(@_)",
      "mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0", "@" };

  /**
   * Built-in formats whose code follows the locale's currency; files carry their codes
   * explicitly.
   */
  public final byte[] builtinIds = { 5, 6, 7, 8, 42, 41, 44, 43 };

  /** Whether a format number holds a built-in format; the reserved numbers 23 to 36 hold none. */
  public final boolean[] formatBuiltIn = new boolean[formats.length];

  /** Whether the format of a number follows the locale rather than the table above. */
  public final boolean[] formatLocalized = new boolean[formats.length];

  /** Whether the locale shows the time of day on a 12-hour clock. */
  private final boolean twelveHour;

  StyleTable(int buildId, int localeId) {
    super(TYPE, buildId, localeId);
    Locale locale = BookSupport.localeOf(localeId);
    DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    // An am/pm marker 'a' in the pattern means 12-hour, so "h:mm a" counts as 12-hour and "HH:mm"
    // as 24-hour. A time format that is not a SimpleDateFormat is taken as 12-hour.
    twelveHour = !(tf instanceof SimpleDateFormat) || ((SimpleDateFormat) tf).toPattern().indexOf('a') >= 0;
    // Locale.US keeps the table's codes, as does any locale whose short date format is not a
    // SimpleDateFormat.
    if (!Locale.US.equals(locale)) {
      DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
      if (df instanceof SimpleDateFormat) {
        String shortDate = toFormatCode(((SimpleDateFormat) df).toPattern());
        formats[14] = shortDate;
        // The date-time format always adds the fixed " h:mm", whatever twelveHour says.
        formats[22] = shortDate + " h:mm";
        formatLocalized[14] = true;
        formatLocalized[22] = true;
      }
    }
    // Runs after the locale rewrite; formats 14 and 22 never become null there, so only 23 to 36
    // end up false.
    for (int i = 0; i < formats.length; i++)
      formatBuiltIn[i] = formats[i] != null;
  }

  /**
   * The built-in time format of the locale: 18 (h:mm AM/PM) or, with seconds, 19 on a 12-hour
   * clock; 20 (h:mm) or 21 (h:mm:ss) otherwise.
   */
  public final short getDefaultFormatIndex(boolean seconds) {
    return (short) ((twelveHour ? 18 : 20) + (seconds ? 1 : 0));
  }

  /** A date pattern of java.text written as a format code: fields in lower case, a 4-digit year. */
  static String toFormatCode(String pattern) {
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    // Each apostrophe toggles quoting and is written as a double quote. Letters inside quotes are
    // copied unchanged.
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
        sb.append('"');
      } else if (quoted || !Character.isLetter(c)) {
        sb.append(c);
      } else if (c == 'y') {
        int n = 1;
        while (i + 1 < pattern.length() && pattern.charAt(i + 1) == 'y') {
          i++;
          n++;
        }
        // A run of one or two y becomes "yyyy", a longer run is kept up to four, so "M/d/yy"
        // becomes "m/d/yyyy".
        sb.append(n <= 2 ? "yyyy" : "yyyy".substring(0, Math.min(n, 4)));
      } else {
        // Other pattern letters are lower-cased, so "dd.MM.yyyy" becomes "dd.mm.yyyy" and "H"
        // becomes "h".
        sb.append(Character.toLowerCase(c));
      }
    }
    return sb.toString();
  }
}
