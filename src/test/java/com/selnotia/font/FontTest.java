/*
 * Checks Font2 and FontFormat against a US-locale book: compare gives 0 for equal content and 1
 * otherwise, and copyFrom makes content equal while giving the copy its own color object. Measured
 * extras follow height changes, and rich text runs are merged when a run repeats the font before
 * it.
 */
package com.selnotia.font;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.format.FontFormat;
import com.selnotia.format.RichText;
import com.selnotia.util.BookSupport;
import com.selnotia.util.Workbook;

import org.junit.jupiter.api.Test;

/** The font records of a book: comparison, copies and measures. */
class FontTest {
  private final Workbook book = new Workbook(BookSupport.idOf(java.util.Locale.US), 0);

  @Test
  void fontsCompareByContentUnlessLocked() {
    // The names differ only in case yet compare as 0, so name comparison ignores case.
    Font2 a = new Font2(book, "Arial", 200, true, false);
    Font2 b = new Font2(book, "ARIAL", 200, true, false);
    assertEquals(0, a.compare(b));
    b.setColor(new FontColor(10));
    assertEquals(1, a.compare(b));
    b.copyFrom(a);
    assertEquals(0, a.compare(b));
    assertNotSame(a.getColor(), b.getColor());
    // A locked font compares unequal even to a font whose content it equals.
    b.locked = true;
    assertEquals(1, a.compare(b));
  }

  @Test
  void extrasAreMeasuredAgainWhenTheFontChanges() {
    Font2 f = new Font2(book, "Dialog", 200, false, false);
    FontExtras ten = f.getExtras();
    float height10 = ten.getLineHeight();
    assertTrue(height10 > 0);
    // Height code -20 gives height 400, twice the 200 before, so the new line height must exceed
    // the old one by more than half.
    f.setHeightCode((short) -20);
    assertEquals(400, f.getHeight());
    assertTrue(f.getExtras().getLineHeight() > height10 * 1.5f);
    // copyFrom carries the measured extras over, and they compare equal to the source's.
    Font2 copy = new Font2(book);
    copy.copyFrom(f);
    assertTrue(copy.hasExtras());
    assertEquals(0, copy.getExtras().compare(f.getExtras()));
  }

  @Test
  void richTextMergesRunsAndDecidesFontEquality() {
    FontFormat base = new FontFormat((com.selnotia.util.LockingContext) null, "Arial", 200, false, false);
    FontFormat bold = new FontFormat((com.selnotia.util.LockingContext) null, "Arial", 200, true, false);
    FontFormat bold2 = new FontFormat((com.selnotia.util.LockingContext) null, "Arial", 200, true, false);
    RichText rt = base.getRichText();
    rt.append("Hello world");
    rt.addRun(6, bold);
    rt.addRun(8, bold2);
    rt.addRun(20, bold);
    rt.refresh();
    // the run at 8 repeats the font before it and the run at 20 lies past the text
    assertEquals(1, rt.getRunCount());
    // Characters from 6 onward take bold, including 9, which lies past the dropped run at 8, while
    // 2 keeps the base font.
    assertSame(bold, rt.getFontAt(9));
    assertSame(base, rt.getFontAt(2));

    FontFormat other = new FontFormat((com.selnotia.util.LockingContext) null, "Arial", 200, false, false);
    assertEquals(1, base.compare(other));
    other.copyFrom(base);
    assertEquals(0, base.compare(other));
    // Appending to the copy's rich text makes the formats unequal, so compare takes the text into
    // account.
    other.getRichText().append("!");
    assertEquals(1, base.compare(other));
  }
}
