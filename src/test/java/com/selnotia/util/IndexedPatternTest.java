/*
 * Tests IndexedPattern, one section of a number format code: parsing it, rendering values into a
 * CellText, writing the code back, testing its condition and rounding a value to what is shown.
 * The helpers parse with a US-locale workbook and its format factory, then render a number or
 * write the code. Cases cover rounding, grouping, scaling, scientific and fraction forms, dates
 * and elapsed times, colours and literals, text and General sections, and rejection of bad codes.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Number format codes as IndexedPattern parses, shows and writes them. */
class IndexedPatternTest {
  private final Workbook book = new Workbook(BookSupport.idOf(java.util.Locale.US), 0);

  /**
   * Every parse is asserted to succeed, so a bad code fails the test here with the code as its
   * message.
   */
  private IndexedPattern parse(String code) {
    ComplexParser text = book.newTextFrom(code);
    IndexedPattern p = new IndexedPattern();
    assertTrue(p.parse(book, text, book.getFormatFactory()), code);
    return p;
  }

  private String show(String code, double value) {
    CellText out = new CellText();
    assertTrue(parse(code).render(book, new ComplexCell(ComplexCell.NUMBER, value), null, out));
    return out.toString();
  }

  private String write(String code) {
    CharBuffer out = new CharBuffer();
    parse(code).write(book, out, book.getFormatFactory());
    return out.toString();
  }

  @Test
  void numberIsRoundedGroupedAndPadded() {
    assertEquals("1,234.57", show("#,##0.00", 1234.5678));
    // Halves round away from zero: -45000.5 shows as -45,001.
    assertEquals("-45,001", show("#,##0", -45000.5));
    // 0.5 rounds to 1 and is padded to five digits, 00001, with the '-' placed between them:
    // 000-01.
    assertEquals("000-01", show("000-00", 0.5));
    assertEquals(".5", show("#.0#", 0.5));
    // A '#' before the point shows no leading zero, and a point stays even when no digits follow
    // it.
    assertEquals("0.", show("0.#", 0));
  }

  @Test
  void percentAndTrailingCommasScaleTheValue() {
    assertEquals("50.0%", show("0.0%", 0.5));
    // Each trailing comma divides by a thousand: 1234 becomes 1.234, shown as 1.2; two commas turn
    // 3e6 into 3.
    assertEquals("1.2", show("0.0,", 1234));
    assertEquals("3", show("0,,", 3e6));
  }

  @Test
  void scientificKeepsIntegerDigitsAndExponentSign() {
    assertEquals("1.23E+03", show("0.00E+00", 1234.5));
    // E+ always shows the exponent sign, so 1e-7 gives E-07.
    assertEquals("1.00E-07", show("0.00E+00", 1e-7));
    // with three integer placeholders the exponent is a multiple of three
    assertEquals("500.0E-3", show("##0.0E+0", 0.5));
    // a lower-case e is read as the exponent too
    assertEquals("9.9E5", show("0.0e-0", 987654));
  }

  @Test
  void fractionsPickBestOrFixedDenominator() {
    // ?/? picks the closest one-digit denominator: 0.333 gives 1/3; two digits give 0.5678 as
    // 46/81.
    assertEquals("3 1/3", show("# ?/?", 3.333));
    assertEquals("1234 46/81", show("# ??/??", 1234.5678));
    // With a fixed denominator and no integer part the whole value goes in the numerator: 3.3 * 4
    // = 13.2, shown as 13/4.
    assertEquals("13/4", show("?/4", 3.3));
    // A whole number leaves the fraction part blank, as spaces of the same width.
    assertEquals("5    ", show("# ?/?", 5));
  }

  @Test
  void datesAndTimesFollowTheSerial() {
    // Serial 45000.75 is 15 March 2023 at 18:00.
    assertEquals("2023-03-15", show("yyyy-mm-dd", 45000.75));
    assertEquals("3/15/23 18:00", show("m/d/yy h:mm", 45000.75));
    assertEquals("6:00 PM", show("h:mm AM/PM", 45000.75));
    assertEquals("Wednesday, March 15", show("dddd, mmmm d", 45000));
    // month and minute share their letter: after an hour it is the minute
    assertEquals("07:59", show("hh:mm", 0.333));
    // With no hour before it, mm is the month; serial 0.333 falls in January 1900.
    assertEquals("01-1900", show("mm-yyyy", 0.333));
  }

  @Test
  void elapsedTimeAndFractionsOfSecondsCarryOver() {
    // Bracketed hours are not cut at a day: 3.333 days is 287971.2 seconds, or 79:59:31.
    assertEquals("79:59:31", show("[h]:mm:ss", 3.333));
    // The time part .5678 of a day is 13:37:37.92, so minutes 37 and seconds rounded to tenths,
    // 37.9.
    assertEquals("37:37.9", show("mm:ss.0", 1234.5678));
    assertEquals("1440", show("[m]", 1));
  }

  @Test
  void negativeDateCannotBeShown() {
    CellText out = new CellText();
    // A negative serial cannot be shown as a date; render fails and asks for '#' fill from
    // position 0.
    assertFalse(parse("yyyy").render(book, new ComplexCell(ComplexCell.NUMBER, -1), null, out));
    assertEquals('#', out.fillChar);
    assertEquals(0, out.fillPos);
  }

  @Test
  void colorAndLiteralsGoToTheCellText() {
    CellText out = new CellText();
    // "_)" leaves a space as wide as ')', giving the trailing space, and 12.25 rounds to 12.
    parse("[Color10]0 \"kg\"_)").render(book, new ComplexCell(ComplexCell.NUMBER, 12.25), null, out);
    assertEquals("12 kg ", out.toString());
    assertTrue(out.hasColor);
    assertEquals(17, out.color);
    // A backslash shows the next character as it is.
    assertEquals("x12", show("\\x0", 12.25));
  }

  @Test
  void textAndGeneralSectionsShowTheValueItself() {
    CellText out = new CellText();
    ComplexCell text = new ComplexCell();
    text.setText(new CharBuffer("abc"));
    // '@' stands for the cell text between the literals.
    parse("\"<\"@\">\"").render(book, text, null, out);
    assertEquals("<abc>", out.toString());
    assertEquals("1234.5678", show("General", 1234.5678));
    // General shows the number as it is until it is too long, then switches to six significant
    // digits in scientific form.
    assertEquals("1.23457E+11", show("General", 123456789012.0));
  }

  @Test
  void conditionDecidesWhichValuesTheSectionTakes() {
    IndexedPattern p = parse("[<=100]0");
    assertTrue(p.matches(new ComplexCell(ComplexCell.NUMBER, 100)));
    assertFalse(p.matches(new ComplexCell(ComplexCell.NUMBER, 100.5)));
    // A section without a condition takes any number, negatives included.
    assertTrue(parse("0").matches(new ComplexCell(ComplexCell.NUMBER, -7)));
  }

  @Test
  void badCodesAreRejected() {
    IndexedPattern p = new IndexedPattern();
    assertFalse(p.parse(book, book.newTextFrom("[Color57]0"), book.getFormatFactory()));
    assertFalse(p.parse(book, book.newTextFrom("0 \"open"), book.getFormatFactory()));
    // Refused: Color57, an unclosed quote, and two conditions in one section.
    assertFalse(p.parse(book, book.newTextFrom("[<1][>2]0"), book.getFormatFactory()));
  }

  @Test
  void parseStopsAtTheSectionSeparator() {
    ComplexParser text = book.newTextFrom("0.0;(0.0)");
    assertTrue(new IndexedPattern().parse(book, text, book.getFormatFactory()));
    // Parsing leaves the ';' unread for the caller, which handles the next section.
    assertEquals(';', text.peek());
  }

  @Test
  void writtenCodeReadsBackTheSame() {
    assertEquals("#,##0.00", write("#,##0.00"));
    // Date letters are written in lower case and the condition after the colour; the currency and
    // locale tag is kept as it was.
    assertEquals("yyyy-mm-dd", write("YYYY-MM-DD"));
    assertEquals("[Red][>=-1.5]0.0", write("[>=-1.5][Red]0.0"));
    assertEquals("0\\d", write("0\\d"));
    assertEquals("[h]:mm:ss", write("[h]:mm:ss"));
    assertEquals("#,##0 [$\u20ac-407]", write("#,##0 [$\u20ac-407]"));
    assertEquals("# ?/4", write("# ?/4"));
  }

  @Test
  void adjustRoundsTheValueToWhatIsShown() {
    ComplexCell cell = new ComplexCell(ComplexCell.NUMBER, 2.345);
    // adjustValue rounds the stored value to the digits shown, 2.345 to 2.35, and a fraction
    // section to its fraction, 0.3333 to 1/3.
    parse("0.00").adjustValue(book, cell);
    assertEquals(2.35, cell.value);
    cell.value = 0.3333;
    parse("# ?/?").adjustValue(book, cell);
    assertEquals(1.0 / 3, cell.value, 1e-12);
  }

  @Test
  void copiesAreEqualAndIndependent() {
    IndexedPattern p = parse("#,##0.00");
    IndexedPattern q = (IndexedPattern) p.clone(new CopyContext());
    assertTrue(q.isEqualTo(p));
    // Clearing the copy does not touch the original, so the two no longer compare equal.
    q.clear();
    assertFalse(q.isEqualTo(p));
  }
}
