/*
 * Builds cache items of each kind by hand and checks how they sort together, what their typed
 * accessors and texts return, and how date items convert to serial numbers. It also checks how a
 * value list and a string index find text while ignoring case. The book, set to the US locale,
 * supplies the conventions used to turn items into text.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.util.BookSupport;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Workbook;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Items of a pivot cache field: their kinds, texts, order and lookup. */
class ValueTest {
  private final Workbook book = new Workbook(BookSupport.idOf(java.util.Locale.US), 0);

  @Test
  void itemsSortAsCellsSort() {
    Value date = new DateTimeValue(1900, 1, 10, 0, 0, 0);
    List<Value> items = new ArrayList<>(List.of(new BlankItem(), new IntItem(7, true), new BoolItem(true),
        new StringItem(new CharBuffer("b")), new BoolItem(false), new StringItem(new CharBuffer("A")),
        new DoubleItem(20), date, new DoubleItem(-3)));
    // After sorting, the list holds numbers, then texts, then booleans with FALSE first, then the
    // error item, then blank, then the date.
    Collections.sort(items, Value::compare);
    List<String> texts = new ArrayList<>();
    for (Value v : items)
      texts.add(v.isDate() ? "date" : v.isBlank() ? "blank" : v.evaluate(book).toString());
    // texts ignore case; a date orders only among dates and comes after every other kind
    assertEquals(List.of("-3", "20", "A", "b", "FALSE", "TRUE", "#DIV/0!", "blank", "date"), texts);
  }

  @Test
  void typedAccessorsFollowTheKind() {
    Value s = new StringItem(new CharBuffer("North"));
    s.setBook(book);
    assertTrue(s.isString());
    assertEquals("North", s.stringValue());
    // Asking a string item for a number fails with an AssertionError rather than converting the
    // text.
    assertThrows(AssertionError.class, s::numberValue);

    Value b = new BoolItem(true);
    assertTrue(b.booleanValue());

    Value e = new IntItem(0x2A, true);
    e.setBook(book);
    assertTrue(e.isText());
    assertEquals("#N/A", e.textValue());
    assertEquals(0x2A, ((IntItem) new IntItem(6, false)).getCode());
  }

  @Test
  void numbersShowWholeWithoutFraction() {
    assertEquals("3", new DoubleItem(3.0).evaluate(book).toString());
    assertEquals("-12", new DoubleItem(-12).evaluate(book).toString());
    // 3e10 lies beyond the int range, so its text must not come out as Integer.MAX_VALUE, which a
    // narrowing cast to int would give.
    String big = new DoubleItem(3e10).evaluate(book).toString();
    assertFalse(big.isEmpty());
    assertNotEquals("2147483647", big);
  }

  @Test
  void dateItemConvertsToSerialAndCalendar() {
    DateTimeValue d = new DateTimeValue(1901, 1, 1, 12, 0, 0);
    // The whole-day serial 367 plus 0.5 for noon makes 367.5.
    assertEquals(367.5, d.getNumber(), 1e-9);
    Calendar c = d.dateValue();
    assertEquals(1901, c.get(Calendar.YEAR));
    assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
    // a serial packs to the same fields as the calendar date it stands for (2 March 1900 is 62)
    assertEquals(DateTimeValue.pack(1900, 3, 2, 0, 0, 0), DateTimeValue.packFromSerial(book, 62.0));
    // Packing a serial and turning the packed fields back into a serial returns 62, so the two
    // conversions undo each other at this value.
    assertEquals(62.0, DateTimeValue.toSerial(DateTimeValue.packFromSerial(book, 62.0)), 1e-9);
  }

  @Test
  void valueListFindsTheLastMatchingTextIgnoringCase() {
    Value.ValueList list = new Value.ValueList();
    list.add(new StringItem(new CharBuffer("east")));
    list.add(new DoubleItem(4));
    list.add(new StringItem(new CharBuffer("West")));
    list.add(new StringItem(new CharBuffer("EAST")));
    // Both east at 0 and EAST at 3 match, and the later index wins. The number item at 1 never
    // matches text.
    assertEquals(3, list.findIndex(new CharBuffer("East"), book));
    assertEquals(2, list.findIndex(new CharBuffer("west"), book));
    assertEquals(-1, list.findIndex(new CharBuffer("South"), book));
  }

  @Test
  void stringIndexKeysIgnoreCase() {
    StringItem.StringIndex index = new StringItem.StringIndex(new com.selnotia.util.TextCollator(book), 4);
    Value north = new StringItem(new CharBuffer("North"));
    index.put(new CharBuffer("North"), north);
    // Keys fold case, and get accepts either a CharBuffer or the object toObject returns. A plain
    // String with no entry gives null.
    assertSame(north, index.get(new CharBuffer("NORTH")));
    assertSame(north, index.get(north.toObject()));
    assertNull(index.get("South"));
  }
}
