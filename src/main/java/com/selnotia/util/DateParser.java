/*
 * Parses a date, a time or both from whitespace-separated words, storing the serial in value and
 * the outcome in valid. parse works out the word layout, then hands the date words to parseDate
 * and the time word to parseTime. Those two share the helpers monthOf, number and isDigits, and
 * return NaN for anything they reject. A sum outside the accepted range leaves valid false; a
 * given DateFields is filled from the serial in the 1900 system.
 */
package com.selnotia.util;

/**
 * Reads a date, a time or both from text into a serial date: days since 30 December 1899 with the
 * time of day as the fraction. Dates are year-month-day when the year comes first, otherwise in the
 * order of the locale's short date format; months may be numbers or names; times are h:mm[:ss]
 * with an optional AM or PM.
 */
public class DateParser {

    /**
     * serial of 31 December 9999, the last date there is
     */
    private static final double maxSerial = 2958465.99999;

    /**
     * Three-letter prefixes: monthOf accepts any name that starts with one of them, so "March" and
     * "mar" both give 3.
     */
    private static final String[] monthNames = {
            "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"
    };

    /**
     * the serial read by the last successful parse
     */
    public double value;
    private boolean valid;

    public DateParser()
    {
    }

    public boolean isValid()
    {
        return valid;
    }

    public static boolean isValidDate(double d)
    {
        return d >= 0.0 && d <= maxSerial;
    }

    /**
     * parses the text between text.start and text.end; the style's short date format decides the
     * order of day and month; fields, when given, receive the serial
     */
    public boolean parse(Workbook context, ComplexParser text, DateFields fields, StyleTable style)
    {
        // Cleared first so that every early return leaves the parser invalid; value is not touched
        // until both parts have been read.
        valid = false;
        String s = text.toString().trim();
        if(s.length() == 0)
            return false;
        boolean dayFirst = false;
        // Day comes first when the format in slot 14 has its first d before its first m, as in
        // dd/mm/yyyy; with no such format, month comes first.
        if(style != null && style.formats[14] != null)
        {
            String f = style.formats[14].toLowerCase();
            int d = f.indexOf('d');
            int m = f.indexOf('m');
            dayFirst = d >= 0 && m >= 0 && d < m;
        }
        double date = 0.0;
        double time = 0.0;
        boolean hasDate = false;
        boolean hasTime = false;
        String[] parts = s.split("\\s+");
        int i = 0;
        // A first word holding a colon is a time, so date parsing is skipped.
        if(i < parts.length && parts[i].indexOf(':') < 0)
        {
            double d = parseDate(parts[i], dayFirst);
            if(Double.isNaN(d))
            {
                // "12 Mar 2020": day, month name and year as separate words
                if(parts.length >= 3)
                {
                    // The three words are joined with dashes and parsed as one date; on success, i
                    // skips the two extra words.
                    d = parseDate(parts[0] + "-" + parts[1] + "-" + parts[2], dayFirst);
                    if(!Double.isNaN(d))
                        i += 2;
                }
                if(Double.isNaN(d))
                    return false;
            }
            date = d;
            hasDate = true;
            i++;
        }
        if(i < parts.length)
        {
            // Any word after the time is taken as the AM/PM marker, so "9:30 pm" gives 21:30 and
            // "9:30 x" fails in parseTime.
            String t = parts[i++];
            String ampm = null;
            if(i < parts.length)
                ampm = parts[i++];
            else
            if(t.length() > 2 && Character.isLetter(t.charAt(t.length() - 1)))
            {
                // With no following word, a time ending in a letter carries its marker in its last
                // two characters: "12:15AM" splits into "12:15" and "AM".
                ampm = t.substring(t.length() - 2);
                t = t.substring(0, t.length() - 2);
            }
            double d = parseTime(t, ampm);
            if(Double.isNaN(d))
                return false;
            time = d;
            hasTime = true;
        }
        // Leftover words, such as a word after the marker, reject the text, as does input with
        // neither a date nor a time.
        if(i < parts.length || (!hasDate && !hasTime))
            return false;
        // Date and time add: "2020-03-12 18:00" gives 43902 + 0.75.
        value = date + time;
        valid = isValidDate(value);
        if(valid && fields != null)
            fields.setSerial(value, 0);
        return valid;
    }

    private static double parseDate(String s, boolean dayFirst)
    {
        // Slash, dash and dot all separate fields, so 12.3.2020, 12/3/2020 and 12-3-2020 split
        // alike.
        String[] f = s.split("[/\\-.]");
        if(f.length < 2 || f.length > 3)
            return Double.NaN;
        int year;
        int month;
        int day;
        // A four-digit first field means year-month-day; the month may still be a name, as in
        // 2020-Mar-12.
        if(f.length == 3 && f[0].length() == 4 && isDigits(f[0]))
        {
            year = Integer.parseInt(f[0]);
            month = monthOf(f[1]);
            day = number(f[2]);
        } else
        {
            int a = monthOf(f[0]);
            int b = monthOf(f[1]);
            boolean aName = !isDigits(f[0]);
            boolean bName = !isDigits(f[1]);
            // A month name in front, or two numbers in month-first order, gives month then day.
            // "3/12" is 12 March when dayFirst is false and 3 December when it is true. "Mar-12"
            // and "12-Mar" are always 12 March.
            if(aName || (!bName && !dayFirst))
            {
                month = a;
                day = number(f[1]);
            } else
            {
                day = number(f[0]);
                month = b;
            }
            if(f.length == 3)
            {
                if(!isDigits(f[2]))
                    return Double.NaN;
                year = Integer.parseInt(f[2]);
                // Two-digit years pivot at 30: 25 becomes 2025 and 99 becomes 1999.
                if(f[2].length() <= 2)
                    year += year < 30 ? 2000 : 1900;
            } else
            {
                // Without a year, the current year of the system clock is used.
                year = java.time.LocalDate.now().getYear();
            }
        }
        // Also catches the -1 that monthOf and number return for unknown names and non-numbers; a
        // day past the month's end is left to LocalDate.of.
        if(month < 1 || month > 12 || day < 1 || year < 1900 || year > 9999)
            return Double.NaN;
        try
        {
            java.time.LocalDate d = java.time.LocalDate.of(year, month, day);
            // Counted from 30 December 1899: 1 March 1900 gives 61, the serial DateFields gives
            // that date in mode 0.
            return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(1899, 12, 30), d);
        }
        catch(java.time.DateTimeException e)
        {
            // Dates the calendar lacks, such as 31 April, reach this point.
            return Double.NaN;
        }
    }

    private static double parseTime(String s, String ampm)
    {
        String[] f = s.split(":");
        if(f.length < 2 || f.length > 3)
            return Double.NaN;
        // Every field must be plain digits, which rejects signs and empty fields such as the
        // middle one of "9::30".
        for(String x : f)
            if(!isDigits(x))
                return Double.NaN;
        int h = Integer.parseInt(f[0]);
        int m = Integer.parseInt(f[1]);
        int sec = f.length == 3 ? Integer.parseInt(f[2]) : 0;
        if(ampm != null)
        {
            String a = ampm.toUpperCase();
            if(h < 1 || h > 12 || !(a.equals("AM") || a.equals("PM")))
                return Double.NaN;
            // h % 12 maps 12 AM to 0 and 12 PM to 12; 9 PM becomes 21.
            h = h % 12 + (a.equals("PM") ? 12 : 0);
        }
        // Checked after the AM/PM shift, so a 24-hour value above 23 fails either way.
        if(h > 23 || m > 59 || sec > 59)
            return Double.NaN;
        // Fraction of a day: 18:00 gives 0.75.
        return (h * 3600 + m * 60 + sec) / 86400.0;
    }

    private static int monthOf(String s)
    {
        if(isDigits(s))
            return Integer.parseInt(s);
        String t = s.toLowerCase();
        // Words shorter than three letters never match a month.
        if(t.length() >= 3)
            for(int i = 0; i < monthNames.length; i++)
                if(t.startsWith(monthNames[i]))
                    return i + 1;
        return -1;
    }

    private static int number(String s)
    {
        return isDigits(s) ? Integer.parseInt(s) : -1;
    }

    private static boolean isDigits(String s)
    {
        // At most nine digits, so Integer.parseInt can never overflow; an empty string is not
        // digits.
        if(s.length() == 0 || s.length() > 9)
            return false;
        for(int i = 0; i < s.length(); i++)
            if(!Character.isDigit(s.charAt(i)))
                return false;
        return true;
    }
}
