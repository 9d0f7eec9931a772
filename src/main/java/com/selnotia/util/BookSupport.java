/*
 * Packs a Locale into an int id and back, keeps the default locale's id in a lazily set volatile
 * field, and hands out FormatTable and StyleTable records keyed by build and locale id, looking
 * first in the book's pool and then in a pool shared by the process. The last three methods read
 * the DecimalFormatSymbols of the id's locale to decide how format text escapes literals.
 */
package com.selnotia.util;

import java.util.Locale;

/**
 * Locale ids of books and the objects made per locale. A locale id holds the two letters of the
 * language in its low 11 bits and the two letters of the country in the 11 bits above, five bits
 * a letter with 'a' as 1; a part is 0 when absent.
 */
public final class BookSupport {
  private static volatile int defaultId;
  private static final RecordPool sharedTables = new RecordPool(32);

  /** Works out the id of the default locale of this process, once. */
  public static void init() {
    // Double-checked under the class lock; the volatile field makes the id visible to other
    // threads once set. When the default locale has no id, the field stays 0 and the id is worked
    // out again on the next call.
    if (defaultId == 0) {
      synchronized (BookSupport.class) {
        if (defaultId == 0)
          defaultId = idOf(Locale.getDefault());
      }
    }
  }

  /** Id of the default locale of this process. */
  public static int defaultKey() {
    init();
    return defaultId;
  }

  /** Id of <code>locale</code>; 0 when its language or country cannot be written as an id. */
  public static int idOf(Locale locale) {
    int lang = pairOf(locale.getLanguage());
    int country = pairOf(locale.getCountry());
    if (lang < 0 || country < 0)
      return 0;
    // With en and US: e=5 and n=14 give 5<<5|14 = 174, u=21 and s=19 give 691, and the id is
    // 691<<11|174 = 1415342.
    return country << 11 | lang;
  }

  private static int pairOf(String s) {
    if (s.isEmpty())
      return 0;
    // Three-letter codes give -1, which makes the whole id 0.
    if (s.length() != 2)
      return -1;
    int a = Character.toLowerCase(s.charAt(0)) - 'a' + 1;
    int b = Character.toLowerCase(s.charAt(1)) - 'a' + 1;
    if (a < 1 || a > 26 || b < 1 || b > 26)
      return -1;
    return a << 5 | b;
  }

  private static String letters(int pair, boolean upper) {
    if (pair == 0)
      return "";
    int a = pair >> 5 & 31, b = pair & 31;
    // A pair of two valid letters never exceeds 26<<5|26 = 858, so any bit above the low 10 marks
    // a value pairOf could not make.
    if (a < 1 || a > 26 || b < 1 || b > 26 || (pair & ~0x3FF) != 0)
      return null;
    char base = upper ? 'A' : 'a';
    return new String(new char[] { (char) (base + a - 1), (char) (base + b - 1) });
  }

  /**
   * True when <code>id</code> names a known language, and a known country if it has one.
   */
  public static boolean isValidKey(int id) {
    // Any bit from 22 up lies outside both 11-bit parts.
    if (id <= 0 || (id >>> 22) != 0)
      return false;
    String lang = letters(id & 0x7FF, false);
    String country = letters(id >>> 11 & 0x7FF, true);
    if (lang == null || country == null || lang.isEmpty())
      return false;
    // A country part of 0 passes, but the language part must be present and in the ISO list.
    return contains(Locale.getISOLanguages(), lang) && (country.isEmpty() || contains(Locale.getISOCountries(), country));
  }

  private static boolean contains(String[] list, String s) {
    for (String e : list)
      if (e.equals(s))
        return true;
    return false;
  }

  /** The language part of a locale id. */
  public static short toShortKey(int id) {
    // The cast keeps all 11 bits, since they fit in a positive short.
    return (short) (id & 0x7FF);
  }

  /** The locale of an id; an id that is not valid gives the root locale. */
  public static Locale localeOf(int id) {
    String lang = letters(id & 0x7FF, false);
    String country = letters(id >>> 11 & 0x7FF, true);
    if (lang == null || country == null)
      return Locale.ROOT;
    return new Locale(lang, country);
  }

  /** The copy context that the objects of a book context are stored in. */
  public static CellStore createCellStore(Mutable context) {
    return new CellStore(context);
  }

  /** The format symbols of a locale, shared by every book through the pools. */
  public static FormatTable createFormatTable(Workbook book, int buildId, int localeId) {
    // The book's own pool is asked first; a hit is returned without touching the shared pool.
    BookRecord rec = book != null ? book.allocateRecord(FormatTable.TYPE, buildId, localeId) : null;
    if (rec != null)
      return (FormatTable) rec;
    FormatTable table = (FormatTable) sharedTables.allocate(FormatTable.TYPE, buildId, localeId);
    // A table is built only when neither pool has one, and it is then handed to the shared pool's
    // release.
    if (table == null) {
      table = new FormatTable(buildId, localeId);
      sharedTables.release(table);
    }
    // Whether shared or new, the table is then handed to the book through releaseRecord.
    if (book != null)
      book.releaseRecord(table);
    return table;
  }

  /** The built-in format codes of a locale, shared like the format tables. */
  public static StyleTable createStyleTable(Workbook book, int buildId, int localeId) {
    BookRecord rec = book != null ? book.allocateRecord(StyleTable.TYPE, buildId, localeId) : null;
    if (rec != null)
      return (StyleTable) rec;
    StyleTable table = (StyleTable) sharedTables.allocate(StyleTable.TYPE, buildId, localeId);
    if (table == null) {
      table = new StyleTable(buildId, localeId);
      sharedTables.release(table);
    }
    if (book != null)
      book.releaseRecord(table);
    return table;
  }
  /**
   * True when the currency symbol of the locale has letters, which format text must quote so they
   * are not read as date or number tokens.
   */
  public static boolean quotesCurrency(int id) {
    String symbol = java.text.DecimalFormatSymbols.getInstance(localeOf(id)).getCurrencySymbol();
    for (int i = 0; i < symbol.length(); i++)
      if (Character.isLetter(symbol.charAt(i)))
        return true;
    return false;
  }

  /**
   * True when the locale writes numbers with a decimal separator other than the point, so a literal
   * point or comma in format text is written escaped.
   */
  public static boolean escapesLiterals(int id) {
    return java.text.DecimalFormatSymbols.getInstance(localeOf(id)).getDecimalSeparator() != '.';
  }

  /**
   * True when the locale groups digits with a space, so any literal in format text is written
   * escaped to keep it apart from the digits.
   */
  public static boolean escapesAllLiterals(int id) {
    char group = java.text.DecimalFormatSymbols.getInstance(localeOf(id)).getGroupingSeparator();
    return Character.isSpaceChar(group);
  }
}
