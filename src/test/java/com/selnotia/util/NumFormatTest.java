/*
 * Tests NumFormat, a full format code of up to four sections separated by ';'. The value picks its
 * section, by explicit conditions when there are any, or else by sign with a fourth section for
 * text. Also covers rejection of bad codes with an empty normalized result, the date and time
 * kind, and how an IndexedCollection of formats renumbers built-in and custom entries.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NumFormatTest {

    private final Workbook book = new Workbook();

    private NumFormat parsed(String code) {
        // Parsed formats get index 164 and false for the second constructor argument.
        NumFormat format = new NumFormat(164, false);
        assertTrue(format.parse(book, new CharBuffer(code), null, book.getFormatFactory()), code);
        return format;
    }

    private String show(NumFormat format, double value) {
        CellText out = new CellText();
        format.format(book, new ComplexCell(ComplexCell.NUMBER, value), out);
        return out.toString();
    }

    private String show(NumFormat format, String text) {
        ComplexCell cell = new ComplexCell(ComplexCell.TEXT, 0);
        cell.text = new CharBuffer(text);
        CellText out = new CellText();
        format.format(book, cell, out);
        return out.toString();
    }

    @Test
    void valueIsShownThroughTheSectionItFallsIn() {
        NumFormat format = parsed("0.00;(0.00);\"zero\";\"[\"@\"]\"");

        assertEquals("1.50", show(format, 1.5));
        // In four sections the order is positive, negative, zero, text, and the negative section
        // shows the value without its minus.
        assertEquals("(2.00)", show(format, -2), "the negative section shows no minus of its own");
        assertEquals("zero", show(format, 0));
        assertEquals("[abc]", show(format, "abc"));

        NumFormat twoSections = parsed("0;\"minus \"0");
        // With two sections zero uses the first and only negatives use the second.
        assertEquals("0", show(twoSections, 0), "with two sections zero belongs to the first");
        assertEquals("minus 3", show(twoSections, -3));
        assertEquals("abc", show(twoSections, "abc"), "text without a text section is shown as it is");
    }

    @Test
    void explicitConditionsComeFirst_andTheLastSectionTakesTheRest() {
        // Conditioned sections are tried in order: 150 meets >100, -1 meets <0, and 7 falls to the
        // last section.
        NumFormat format = parsed("[>100]\"big\";[<0]\"neg\";0");

        assertEquals("big", show(format, 150));
        assertEquals("neg", show(format, -1));
        assertEquals("7", show(format, 7));
    }

    @Test
    void badCodeLeavesTheFormatEmpty() {
        NumFormat format = new NumFormat(164, false);
        CharBuffer normalized = new CharBuffer();

        // Five sections are refused; the format is left with KIND_NONE and nothing written to the
        // normalized buffer.
        assertFalse(format.parse(book, new CharBuffer("0;0;0;0;0"), normalized, book.getFormatFactory()));
        assertEquals(NumFormat.KIND_NONE, format.getKind());
        assertEquals("", normalized.toString());

        assertTrue(format.parse(book, new CharBuffer("#,##0;[Red]-#,##0"), normalized, book.getFormatFactory()));
        // A valid code is written back to the buffer unchanged.
        assertEquals("#,##0;[Red]-#,##0", normalized.toString());
    }

    @Test
    void kindTellsDatesAndTimes() {
        assertTrue(parsed("yyyy-mm-dd").isDate());
        assertFalse(parsed("yyyy-mm-dd").hasTime());
        assertTrue(parsed("h:mm").hasTime());
        assertFalse(parsed("0.00").isDate());
        // General has kind 0.
        assertEquals(0, parsed("General").getKind());
    }

    @Test
    void tableKeepsOneFormatPerCode_andNumbersOnlyCustomOnesPastTheFixedRange() {
        IndexedCollection table = new IndexedCollection(NumFormat.class);
        // Slots 0 to 81 hold built-in formats with matching indices; slot 82 holds a built-in with
        // index 90 and slot 83 a custom one.
        for (int i = 0; i < 82; i++)
            table.set(i, new NumFormat(i, true));
        NumFormat builtInLate = new NumFormat(90, true);
        table.set(82, builtInLate);
        NumFormat custom = parsed("0.000");
        table.set(83, custom);

        // put finds the equal custom format already in the table and returns it.
        assertSame(custom, table.put(parsed("0.000")));
        NumFormat copy = (NumFormat) custom.clone(new CopyContext());
        // A clone compares equal, compare returning 0, and shows values the same way.
        assertEquals(0, copy.compare(custom));
        assertEquals("2.500", show(copy, 2.5));

        // After renumbering, built-ins in the fixed range keep their index, 81 stays 81, and the
        // custom format is numbered from 164.
        table.renumberFixed();
        assertEquals(81, ((NumFormat) table.get(81)).getLegacyNewIndex());
        assertEquals(164, custom.getLegacyNewIndex());
        assertEquals(-3, builtInLate.getLegacyNewIndex(), "a built-in format past the fixed range gets no index");
    }
}
