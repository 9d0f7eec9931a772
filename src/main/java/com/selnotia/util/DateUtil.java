/*
 * Turns Calendar values into date serials of the 1900 system and into XML date-time text, and
 * tests a serial for a day part or a time-of-day part; all methods are static and keep no state.
 */
package com.selnotia.util;

import java.util.Calendar;

/**
 * Conversions between calendar dates and the date serials of the 1900 date system.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * The serial of the calendar's date and time: 1 January 1900 is 1 and noon adds 0.5; dates
     * after February 1900 count the 29 February that the 1900 system keeps.
     */
    public static double toSerial(Calendar calendar) {
        // Calendar months run from 0, hence the +1; the whole days come from DateFields.serialOf
        // with no time, and the time of day is added below as a fraction.
        double days = DateFields.serialOf(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), 0);
        double secs = calendar.get(Calendar.HOUR_OF_DAY) * 3600.0 + calendar.get(Calendar.MINUTE) * 60.0
                + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND) / 1000.0;
        // The seconds of the day over 86400 give the fraction: 08:30:00 is 30600 seconds, so
        // 0.354166… is added to the day count.
        return days + secs / 86400.0;
    }

    /** The date and time as XML writes them, as 2024-01-31T08:30:00. */
    public static String format(Calendar calendar) {
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    /** Whether the serial has a day part: a serial below 1 is a time of day only. */
    public static boolean hasDate(double serial) {
        return Math.floor(serial) != 0;
    }

    /** Whether the serial has a time of day; fractions below half a millisecond count as none. */
    public static boolean hasTime(double serial) {
        double fraction = serial - Math.floor(serial);
        // Both ends of the day are tested in milliseconds, so a fraction left by rounding just
        // above 0 or just below 1, within 0.5 ms of midnight, counts as no time.
        return fraction * 86400000.0 >= 0.5 && (1 - fraction) * 86400000.0 >= 0.5;
    }
}
