/*
 * Converts between a date serial and its calendar and clock fields, which are public and shared by
 * all methods. setSerial splits a serial into date, weekday and rounded time. toSerial and
 * serialOf go the other way, with month and day rollover. setTime, setDate and setDateTime fill
 * the fields for formatting: they round the time to a chosen number of decimals, keep the elapsed
 * seconds, and add era names in the locale of a FormatTable. The mode that setSerial stores is the
 * one toSerial and setDate later use.
 */
package com.selnotia.util;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.IsoEra;
import java.time.chrono.JapaneseDate;
import java.time.chrono.Era;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;

/**
 * Calendar fields of a spreadsheet date serial, in the 1900 system (mode 0, which keeps the
 * fictitious 29 February 1900 as serial 60) or the 1904 system (mode 1).
 */
public class DateFields {

    /** Largest serial accepted: 31 December 9999. */
    public static final double MAX_SERIAL = 2958465.99999999;

    /**
     * Day 0 of the 1900 system: adding n days gives the date of serial n for serials before the
     * fictitious day, and later serials subtract one first.
     */
    private static final LocalDate BASE_1900 = LocalDate.of(1899, 12, 31);
    /**
     * Day 0 of the 1904 system.
     */
    private static final LocalDate BASE_1904 = LocalDate.of(1904, 1, 1);

    public short year;
    public short month;
    public short day;
    public short hour;
    public short minute;
    public short second;
    /** 1 for Sunday to 7 for Saturday. */
    public short weekday;
    public double serial;
    public int mode;
    /** Hour on the 12-hour clock, 1 to 12. */
    public short hour12;
    /** Fraction of the second in units of the precision last asked for, such as 250 of 1000. */
    public int millis;
    /** Era of the date in the calendar of the locale: full, short and one-letter name, year in it. */
    public String eraFull, eraShort, eraInitial;
    public int eraYear;
    /** Whole seconds from serial 0 to the time last set. */
    private long elapsed;

    /**
     * True when the serial lies between 0 and 31 December 9999 in the 1900 system.
     */
    public static boolean isValidDate(double serial) {
        return serial >= 0.0 && serial <= MAX_SERIAL;
    }

    public static boolean isLeapYear(int year) {
        // Gregorian rule: 2000 is a leap year, 1900 and 2100 are not.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    public static int daysInMonth(int month, int year) {
        switch (month) {
            case 2:
                // 1900 counts as a leap year to match serial 60, so February 1900 has 29 days
                // while February 2100 has 28.
                return isLeapYear(year) || year == 1900 ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Splits serial into its fields. False, leaving the fields unchanged, when the serial is
     * negative or past 31 December 9999.
     */
    public boolean setSerial(double serial, int mode) {
        // The negated form also rejects NaN, for which both comparisons are false.
        if (!(serial >= 0.0 && serial <= MAX_SERIAL))
            return false;
        long days = (long) Math.floor(serial);
        // the time of day is rounded to whole seconds; a full day carries into the date
        long secs = Math.round((serial - days) * 86400.0);
        // For example, 1.999999 gives 86399.9 seconds, which rounds to 86400, so the date becomes
        // day 2 at 00:00:00.
        if (secs >= 86400) {
            secs -= 86400;
            days++;
        }
        if (mode == 0) {
            // Serial 0 is shown as 0 January 1900, a day that LocalDate cannot hold.
            if (days == 0) {
                year = 1900;
                month = 1;
                day = 0;
            } else if (days == 60) {
                year = 1900;
                month = 2;
                day = 29;
            } else {
                // Past serial 60, one day is taken off: serial 61 gives 31 December 1899 plus 60
                // days, which is 1 March 1900, while serial 59 gives 28 February.
                LocalDate d = BASE_1900.plusDays(days > 60 ? days - 1 : days);
                setDate(d);
            }
            // Serial 1 gives (1+6)%7+1 = 1, a Sunday, and each following serial moves one weekday
            // on.
            weekday = (short) ((days + 6) % 7 + 1);
        } else {
            setDate(BASE_1904.plusDays(days));
            // Serial 0 of the 1904 system gives (0+5)%7+1 = 6, a Friday.
            weekday = (short) ((days + 5) % 7 + 1);
        }
        hour = (short) (secs / 3600);
        minute = (short) (secs / 60 % 60);
        second = (short) (secs % 60);
        // The unrounded serial is kept, not the carried day.
        this.serial = serial;
        this.mode = mode;
        return true;
    }

    private void setDate(LocalDate d) {
        year = (short) d.getYear();
        month = (short) d.getMonthValue();
        day = (short) d.getDayOfMonth();
    }

    /**
     * Builds serial from year, month, day, hour, minute and second in the current mode. Months
     * and days out of range roll over, so month 13 is January of the next year and day 0 the
     * last day of the month before. Returns false when the result is not a valid serial.
     */
    public boolean toSerial() {
        double value = serialOf(year, month, day, mode);
        if (Double.isNaN(value))
            return false;
        // The time fields are added as a fraction of a day: 12:00:00 adds 0.5.
        value += (hour * 3600.0 + minute * 60.0 + second) / 86400.0;
        if (!(value >= 0.0 && value <= MAX_SERIAL))
            return false;
        serial = value;
        // Uses the whole day of the new serial and the same weekday formulas as setSerial.
        weekday = (short) (mode == 0 ? ((long) value + 6) % 7 + 1 : ((long) value + 5) % 7 + 1);
        return true;
    }

    /**
     * Serial of a calendar date with month and day rollover, NaN when the date falls outside the
     * years 0 to 9999.
     */
    public static double serialOf(int year, int month, int day, int mode) {
        // Rollover: month 13 of 2020 gives y 2021 and m 1; month 0 gives y 2019 and m 12, because
        // floorDiv and floorMod round toward negative infinity.
        long y = year + Math.floorDiv(month - 1, 12);
        int m = Math.floorMod(month - 1, 12) + 1;
        if (y < 0 || y > 9999)
            return Double.NaN;
        // Counting from the first of the month puts day 0 on the last day of the month before and
        // day 32 into the next month.
        long epochDay = LocalDate.of((int) y, m, 1).toEpochDay() + (day - 1);
        if (mode != 0)
            return epochDay - BASE_1904.toEpochDay();
        // For example, 1 March 1900 is 60 days after the base and becomes serial 61, the serial
        // setSerial maps back to that date.
        long days = epochDay - BASE_1900.toEpochDay();
        // serial 60 is the 29 February 1900 that never was, so later dates move up by one
        if (days >= 60)
            days++;
        return days;
    }

    /** Day within the year, 1 for 1 January. */
    public int dayOfYear() {
        // Uses daysInMonth, so February 1900 counts 29 days; 1 March 2021 gives 31+28+1 = 60.
        int n = day;
        for (int m = 1; m < month; m++)
            n += daysInMonth(m, year);
        return n;
    }

    /**
     * Sets the time fields from the time of day of <code>value</code>, rounded to
     * <code>fracDigits</code> decimals of a second; the elapsed hours, minutes and seconds count
     * from serial 0. False for a negative value.
     */
    public boolean setTime(double value, int fracDigits) {
        // The negated form also rejects NaN.
        if (!(value >= 0.0 && value <= MAX_SERIAL))
            return false;
        splitTime(value, fracDigits);
        return true;
    }

    /**
     * Sets the date fields from the day of <code>value</code>, whose time of day is left out,
     * and the era in the calendar of <code>symbols</code>' locale.
     */
    public boolean setDate(FormatTable symbols, double value, int fracDigits) {
        // setSerial of the whole day fills the date and weekday and sets the time fields to 0;
        // serial is then replaced by the full value.
        if (!isValidDate(value) || !setSerial(Math.floor(value), mode))
            return false;
        setEra(symbols);
        serial = value;
        return true;
    }

    /**
     * Sets date and time of <code>value</code>; a time of day that rounds up to midnight moves
     * the date to the next day.
     */
    public boolean setDateTime(FormatTable symbols, double value, int fracDigits) {
        if (!isValidDate(value))
            return false;
        // days counts whole days after rounding to the same precision splitTime uses. With
        // fracDigits 0, a value of 0.9999999 rounds to 86400 seconds and gives day 1, and
        // splitTime then finds 00:00:00.
        long scale = pow10(fracDigits);
        long days = Math.round(value * 86400.0 * scale) / (86400L * scale);
        // setSerial zeroes the time fields here, and splitTime overwrites them next.
        if (!setSerial(days, mode))
            return false;
        splitTime(value, fracDigits);
        setEra(symbols);
        serial = value;
        return true;
    }

    public double elapsedSeconds() {
        return elapsed;
    }

    public int elapsedMinutes() {
        return (int) (elapsed / 60);
    }

    public int elapsedHours() {
        return (int) (elapsed / 3600);
    }

    private static long pow10(int n) {
        long p = 1;
        // The exponent is clamped to the range 0 to 9, so a negative count gives a scale of 1.
        for (int i = 0; i < Math.min(Math.max(n, 0), 9); i++)
            p *= 10;
        return p;
    }

    private void splitTime(double value, int fracDigits) {
        long scale = pow10(fracDigits);
        // Example with fracDigits 3 and value 1.25: units is 108000000, secs 108000, millis 0,
        // elapsed 108000, and daySecs 21600, which is 06:00:00.
        long units = Math.round(value * 86400.0 * scale);
        long secs = units / scale;
        millis = (int) (units % scale);
        elapsed = secs;
        long daySecs = secs % 86400;
        hour = (short) (daySecs / 3600);
        minute = (short) (daySecs / 60 % 60);
        second = (short) (daySecs % 60);
        // Hours 0 and 12 become 12, and hour 13 becomes 1.
        hour12 = (short) (hour % 12 == 0 ? 12 : hour % 12);
    }

    private void setEra(FormatTable symbols) {
        // Without symbols, the era is named in the ROOT locale.
        java.util.Locale locale = symbols != null ? symbols.locale : java.util.Locale.ROOT;
        Era era = IsoEra.CE;
        eraYear = year;
        // Only a Japanese-kind table switches to the Japanese calendar; every other table keeps
        // CE, with the plain year as eraYear.
        if (symbols != null && symbols.localeKind == FormatTable.KIND_JAPANESE) {
            try {
                // LocalDate.of also throws for the day 0 that serial 0 gives, and the catch keeps
                // CE for that day as well.
                JapaneseDate jd = JapaneseDate.from(LocalDate.of(year, month, day));
                era = jd.getEra();
                eraYear = jd.get(ChronoField.YEAR_OF_ERA);
            } catch (DateTimeException e) {
                // a day the calendar lacks, such as 29 February 1900, keeps the western era
            }
        }
        eraFull = era.getDisplayName(TextStyle.FULL, locale);
        eraShort = era.getDisplayName(TextStyle.SHORT, locale);
        eraInitial = era.getDisplayName(TextStyle.NARROW, locale);
    }
}
