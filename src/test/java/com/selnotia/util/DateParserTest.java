/*
 * Tests DateParser on text holding dates, times or both, which it turns into a serial day with the
 * time as a fraction of a day, and its refusal of impossible values.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DateParserTest {

    private final Workbook context = new Workbook();

    private DateParser parse(String text) {
        ComplexParser p = context.newTextFrom(text);
        DateParser parser = new DateParser();
        // Both trailing arguments are null, so no locale order is supplied and month comes first.
        parser.parse(context, p, null, null);
        return parser;
    }

    @Test
    void dateWithTimeGivesSerialAndFraction() {
        DateParser p = parse("2024-03-14 6:00");
        assertTrue(p.isValid());
        // 14 March 2024 is serial 45365 and 6:00 adds 6/24 = 0.25.
        assertEquals(45365.25, p.value, 1e-9);
    }

    @Test
    void monthComesFirstWithoutALocaleOrderAndNamesAreRead() {
        assertEquals(45365.0, parse("3/14/2024").value, 1e-9);
        assertEquals(45365.0, parse("14-Mar-2024").value, 1e-9);
    }

    @Test
    void twelveHourClockAndTwoDigitYears() {
        // 12 PM is noon, 0.5, and 12 AM is midnight, 0.0.
        assertEquals(0.5, parse("12:00 PM").value, 1e-9);
        assertEquals(0.0, parse("12:00 AM").value, 1e-9);
        // The two-digit year 00 reads as 2000: 1/1/2000 is serial 36526.
        assertEquals(36526.0, parse("1/1/00").value, 1e-9);
    }

    @Test
    void impossibleDatesAndTimesAreRefused() {
        assertFalse(parse("2/30/2024").isValid());
        assertFalse(parse("13:00 PM").isValid());
        assertFalse(parse("hello").isValid());
        // A negative serial is not a valid date.
        assertFalse(DateParser.isValidDate(-1.0));
    }
}
