/*
 * Exercises CharBuffer's appending, editing, comparing and name quoting. It also tests the
 * ComplexParser texts a Workbook hands out: how they are recycled, how they read tokens, numbers
 * and dates, and how they fold case. Parsers come from newTextFrom or newTextFromChars, and
 * recycleText returns them to the book for reuse.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Text buffers and pooled texts: how text is appended, assigned, compared and reused. */
class CharBufferTest {

  @Test
  void bookMatchesNamesIgnoringCaseOnly() {
    Workbook book = new Workbook();
    assertTrue(book.matchesNames("Sheet1", "SHEET1"));
    // Sheet11 shares the prefix but differs in length, so it does not match.
    assertFalse(book.matchesNames("Sheet1", "Sheet11"));
    // a null name reads as empty
    assertTrue(book.matchesNames(null, ""));
  }

  @Test
  void exactComparisonOrdersByCharThenLength() {
    CharBuffer a = new CharBuffer("abc");
    CharBuffer upper = new CharBuffer("ABC");
    CharBuffer prefix = new CharBuffer("ab");
    // matches ignores case while sameChars and compare do not. Lowercase sorts after uppercase,
    // and a prefix sorts before the longer text.
    assertTrue(a.matches(upper));
    assertFalse(a.sameChars(upper));
    assertTrue(a.compare(upper) > 0);
    assertTrue(prefix.compare(a) < 0);
    assertEquals(0, a.compare(new CharBuffer("abc")));
  }

  @Test
  void numbersAreAppendedWithSignPaddingAndHex() {
    CharBuffer b = new CharBuffer(2);
    // The buffer starts with room for 2 chars and grows as needed. appendPadded(7, 3) pads to
    // three digits, and appendHex writes the digits with no prefix.
    b.appendNumber(Integer.MIN_VALUE).append(' ').appendPadded(7, 3).append(' ').appendHex(0x409).append(' ').appendNumber(0);
    assertEquals("-2147483648 007 409 0", b.toString());
  }

  @Test
  void assignReplacesAndEditsKeepTheRest() {
    CharBuffer b = new CharBuffer("  old text ");
    b.trimSpaces();
    assertEquals("old text", b.toString());
    b.insert('[', 0).append(']');
    // keepTail(4) keeps everything from index 4 on, so [old text] becomes " text]".
    b.keepTail(4);
    assertEquals(" text]", b.toString());
    b.assign("new");
    assertEquals(3, b.length());
    assertEquals(-1, b.find(0, 'x'));
    assertEquals(2, b.find(0, new CharBuffer("w")));
    // Growing the length pads with spaces, here two after new.
    b.setLength(5);
    assertEquals("new  ", b.toString());
  }

  @Test
  void tokenIsWrittenAsItsWordOrSymbol() {
    CharBuffer b = new CharBuffer();
    // A word token is written as its text, and a one-char token repeated four times gives yyyy.
    b.appendToken(new NumberPattern("General")).appendRepeated(new NumberPattern('y'), 4);
    assertEquals("Generalyyyy", b.toString());
  }

  @Test
  void richTextsKeepTheirCharsAndPlainTextsDropTheirSource() {
    Workbook book = new Workbook();
    ComplexParser rich = book.newTextFrom("Sheet");
    char[] own = rich.source;
    book.recycleText(rich);
    // the rich text comes back for the next string, reusing its storage
    ComplexParser again = book.newTextFrom("Data");
    assertSame(rich, again);
    assertSame(own, again.source);
    assertEquals("Data", again.toString());

    char[] shared = "a,b,c".toCharArray();
    // The plain text shares the caller's array, starting at index 2 for 3 chars. Recycling it
    // drops that reference, and takeSpareText then gives it out once, followed by a different
    // text.
    ComplexParser plain = book.newTextFromChars(shared, 2, 3);
    assertSame(shared, plain.source);
    assertEquals("b,c", plain.toString());
    book.recycleText(plain);
    assertNull(plain.source);
    assertSame(plain, book.takeSpareText());
    assertNotSame(plain, book.takeSpareText());
  }

  @Test
  void textReadsTokensFoldedAndMatchesRuns() {
    Workbook book = new Workbook();
    ComplexParser p = book.newTextFrom("yyYy-m");
    // peek folds case, so the first y reads as Y, and matchToken consumes the whole run of four
    // y's whatever their case.
    assertEquals('Y', p.peek());
    assertTrue(p.matchToken(new NumberPattern('y')));
    assertEquals(4, p.matchCount);
    assertEquals('-', p.next());
    // Only m is left, so md fails and nothing is consumed; undo then returns pos to 0.
    assertFalse(p.accept(new NumberPattern("md")));
    assertEquals(1, p.remaining());
    p.undo();
    assertEquals(0, p.pos);
  }

  @Test
  void decimalTokenReadsNumbersOtherTokensAreAccepted() {
    Workbook book = new Workbook();
    ComplexParser p = book.newTextFrom("<=-2,5]");
    NumberPattern comma = NumberPattern.decimalSeparator(',');
    // The decimal token fails on <, so the comparison token is taken first. The number -2,5 is
    // then read with a comma separator as -2.5.
    assertFalse(p.tryParse(comma));
    assertTrue(p.tryParse(new NumberPattern("<=")));
    assertTrue(p.tryParse(comma));
    assertEquals(-2.5, p.number);
    assertEquals(']', p.peek());
  }

  @Test
  void sheetNamesAreQuotedWhenTheyCouldBeMisread() {
    CharSetBase set = new Workbook().getCharSet();
    // Sales_2024 needs no quotes. A space, a name that reads as an A1 or R1C1 reference, and the
    // empty name all need them.
    assertFalse(set.needsQuotes(new CharBuffer("Sales_2024")));
    assertTrue(set.needsQuotes(new CharBuffer("My Sheet")));
    assertTrue(set.needsQuotes(new CharBuffer("AB12")));
    assertTrue(set.needsQuotes(new CharBuffer("r2c3")));
    assertTrue(set.needsQuotes(new CharBuffer("")));
    CharBuffer out = new CharBuffer();
    // With true the apostrophe is doubled; with false the name is copied as is.
    out.appendName(set, new CharBuffer("Bob's"), true).append('|').appendName(set, new CharBuffer("Bob's"), false);
    assertEquals("Bob''s|Bob's", out.toString());
  }

  @Test
  void numbersDatesAndWordsAreReadFromText() {
    Workbook book = new Workbook();
    ComplexParser p = book.newTextFrom("1.5e3+4i");
    assertTrue(p.parseNumber(NumberPattern.decimalSeparator('.')));
    // 1.5e3 reads as 1500 and stops at +, which the next call reads as the sign of 4. The i is
    // left over, so the text is not complete.
    assertEquals(1500, p.number);
    assertTrue(p.parseNumber(NumberPattern.decimalSeparator('.')));
    assertEquals(4, p.number);
    assertFalse(p.isComplete());

    ComplexParser d = book.newTextFrom("2023-03-15 18:00#x");
    assertTrue(d.parseDateLiteral());
    // Eighteen hours add 0.75 to the day serial, and reading stops after the #, with the next char
    // folded to X. A day past the end of its month fails.
    assertEquals(45000.75, d.number, 1e-9);
    assertEquals('X', d.peek());
    assertFalse(book.newTextFrom("2023-02-30#").parseDateLiteral());

    ComplexParser w = book.newTextFrom("_XLFN.SUM  ");
    // consumeText matches the prefix ignoring case, and SUM is not an index. After skipping it
    // only spaces remain, which count as complete.
    assertTrue(w.consumeText("_xlfn."));
    assertFalse(w.parseIndex());
    w.skipChars(3);
    assertTrue(w.isComplete());
  }

  @Test
  void sessionCollationComparesAccentsBeforeCase() {
    LockingContext ctx = new LockingContext();
    CharBuffer a = new CharBuffer("apple");
    // With true, case is ignored but accents still differ, and b sorts after A.
    assertEquals(0, a.compare(ctx, new CharBuffer("APPLE"), true));
    assertTrue(a.compare(ctx, new CharBuffer("APPLE"), false) != 0);
    assertTrue(new CharBuffer("\u00e9clair").compare(ctx, new CharBuffer("eclair"), true) != 0);
    assertTrue(new CharBuffer("b").compare(ctx, new CharBuffer("A"), true) > 0);
  }

  @Test
  void lineBreaksButNotTabsMakeAFieldQuoted() {
    // A CR or LF makes a field need quotes, and its index is returned; a tab does not. The search
    // starts at the given index, so the LF at index 1 is not seen from 2.
    assertEquals(3, new CharBuffer("a\tb\r\nc").indexOfQuotable(0));
    assertEquals(-1, new CharBuffer("a\tb").indexOfQuotable(0));
    assertEquals(-1, new CharBuffer("x\ny").indexOfQuotable(2));
  }
}
