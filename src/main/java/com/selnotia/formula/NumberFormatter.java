/*
 * Formats a number or text through a spreadsheet-style format code. format picks a section with
 * sections, then sends it to general, formatDate or formatNumber according to isDateFormat;
 * formatText handles the text section. formatDate turns the serial into calendar fields with
 * DateFields and expands runs of y, m, d, h and s. formatNumber tokenises the section into
 * literals and placeholders, scales and rounds the value with BigDecimal, and fills the
 * placeholders. All methods are static and keep no state between calls.
 */
package com.selnotia.formula;

import com.selnotia.util.DateFields;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes numbers and text through a number format code, as the TEXT function does: sections
 * for positive, negative, zero and text, digit placeholders, separators, percent, exponents and
 * date and time codes.
 */
final class NumberFormatter {

    /**
     * Indexed by month - 1; DAY_NAMES below is indexed by weekday - 1, so weekday 1 is Sunday.
     */
    private static final String[] MONTH_NAMES = { "January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December" };
    private static final String[] DAY_NAMES = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
            "Saturday" };

    /**
     * Splits a format code at the semicolons that stand outside quotes and brackets.
     */
    static List<String> sections(String format) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int bracket = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // A backslash keeps the next character, so an escaped semicolon never splits; both
            // characters stay in the section.
            if (c == '\\' && !quoted && i + 1 < format.length()) {
                cur.append(c).append(format.charAt(++i));
                continue;
            }
            if (c == '"')
                quoted = !quoted;
            else if (!quoted && c == '[')
                bracket++;
            else if (!quoted && c == ']')
                bracket--;
            // Semicolons inside quotes or brackets stay part of the current section.
            if (c == ';' && !quoted && bracket == 0) {
                out.add(cur.toString());
                cur.setLength(0);
            } else
                cur.append(c);
        }
        // The last section is always added, so "0;" yields "0" and an empty second section, and an
        // empty format yields one empty section.
        out.add(cur.toString());
        return out;
    }

    /**
     * Text through the fourth section, where @ stands for the text; without one the text is
     * returned as it is.
     */
    static String formatText(String format, String text) {
        List<String> secs = sections(format);
        // Besides a fourth section, a single section that contains @ also serves as the text
        // section.
        String sec = secs.size() >= 4 ? secs.get(3) : secs.size() == 1 && secs.get(0).indexOf('@') >= 0 ? secs.get(0) : null;
        if (sec == null)
            return text;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sec.length(); i++) {
            char c = sec.charAt(i);
            if (c == '@')
                sb.append(text);
            else if (c == '"') {
                int end = sec.indexOf('"', i + 1);
                if (end < 0)
                    end = sec.length();
                sb.append(sec, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < sec.length())
                sb.append(sec.charAt(++i));
            else if (c == '_' && i + 1 < sec.length()) {
                sb.append(' ');
                i++;
            } else if (c == '*' && i + 1 < sec.length())
                i++;
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The number written through format; null when the format cannot show it (a date code
     * applied to a negative number).
     */
    static String format(double v, String format) {
        List<String> secs = sections(format);
        String sec = secs.get(0);
        boolean keepSign = true;
        // The second section writes its own sign, so the value is made positive and keepSign stops
        // formatNumber from adding a minus; with one section the minus is kept.
        if (v < 0 && secs.size() >= 2) {
            sec = secs.get(1);
            v = -v;
            keepSign = false;
        } else if (v == 0 && secs.size() >= 3)
            sec = secs.get(2);
        // An empty chosen section among several hides the value: zero with "0;-0;" gives an empty
        // string.
        if (sec.isEmpty() && secs.size() > 1)
            return "";
        // A sole empty section behaves like General.
        if (sec.isEmpty() || sec.equalsIgnoreCase("General"))
            return general(v);
        if (isDateFormat(sec)) {
            if (v < 0)
                return null;
            return formatDate(v, sec);
        }
        return formatNumber(v, sec, keepSign);
    }

    static String general(double v) {
        // Whole numbers below 1e11 print as integers, so 42.0 prints as "42".
        if (v == Math.rint(v) && Math.abs(v) < 1e11)
            return Long.toString((long) v);
        BigDecimal b = new BigDecimal(v).round(new java.math.MathContext(Math.abs(v) >= 1e11 || Math.abs(v) < 1e-9 ? 6 : 10));
        // Very large or very small values take scientific form with six significant digits: 1.5e12
        // formats as 1.50000E+12, trailing zeros and the bare point are trimmed to 1.5, and the
        // exponent gets at least two digits, giving 1.5E+12.
        if (Math.abs(v) >= 1e11 || Math.abs(v) < 1e-9) {
            String s = String.format("%.5E", v);
            int e = s.indexOf('E');
            String mant = s.substring(0, e).replaceAll("0+$", "").replaceAll("\\.$", "");
            int exp = Integer.parseInt(s.substring(e + 1));
            return mant + "E" + (exp < 0 ? "-" : "+") + (Math.abs(exp) < 10 ? "0" : "") + Math.abs(exp);
        }
        // Otherwise ten significant digits without trailing zeros, so 0.1 + 0.2 prints as 0.3.
        return b.stripTrailingZeros().toPlainString();
    }

    private static boolean isDateFormat(String sec) {
        // The first decisive character wins: a date or time letter means a date, and a 0, # or ?
        // placeholder means a number. Quoted text and the characters after \, _ and * are skipped;
        // a bracket holding only h, m or s letters is elapsed time, and other bracket contents,
        // such as colours, are passed over.
        boolean quoted = false;
        for (int i = 0; i < sec.length(); i++) {
            char c = sec.charAt(i);
            if (c == '"')
                quoted = !quoted;
            else if (quoted)
                continue;
            else if (c == '\\' || c == '_' || c == '*')
                i++;
            else if (c == '[') {
                int end = sec.indexOf(']', i);
                String in = end < 0 ? "" : sec.substring(i + 1, end).toLowerCase();
                if (in.matches("h+|m+|s+"))
                    return true;
                i = end < 0 ? sec.length() : end;
            } else if ("yYdDhHsS".indexOf(c) >= 0)
                return true;
            else if (c == 'm' || c == 'M') {
                return true;
            }
            else if (c == '0' || c == '#' || c == '?')
                return false;
        }
        return false;
    }

    private static String formatDate(double v, String sec) {
        DateFields f = new DateFields();
        // AM/PM or A/P anywhere in the section switches hours to the 12-hour clock.
        boolean ampm = sec.toUpperCase().contains("AM/PM") || sec.toUpperCase().contains("A/P");
        // fractions of a second are shown only when the code asks for them
        int fracDigits = 0;
        // Counts the 0s after the first "s.", so "ss.00" asks for hundredths.
        int dot = sec.indexOf("s.");
        if (dot >= 0)
            while (dot + 2 + fracDigits < sec.length() && sec.charAt(dot + 2 + fracDigits) == '0')
                fracDigits++;
        long fracScale = 1;
        for (int k = 0; k < fracDigits; k++)
            fracScale *= 10;
        // The serial is rounded to the shown precision before being split into fields, so a carry
        // reaches the minute and beyond: 12:00:00.4 with no fraction digits gives fracUnits 43200
        // and rounded 0.5, exactly noon.
        long fracUnits = Math.round(v * 86400.0 * fracScale);
        double rounded = Math.floorDiv(fracUnits, fracScale) / 86400.0;
        // A serial that setSerial refuses yields null, just as a negative value does.
        if (!f.setSerial(rounded, 0))
            return null;
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        // Set after an hour code so that a following m means minutes.
        boolean afterHour = false;
        for (int i = 0; i < sec.length(); i++) {
            char c = sec.charAt(i);
            // Quoted text is copied as it stands, up to the closing quote.
            if (quoted) {
                if (c == '"')
                    quoted = false;
                else
                    sb.append(c);
                continue;
            }
            char l = Character.toLowerCase(c);
            int n = 1;
            // n is the length of a run of one repeated date letter, ignoring case; any other
            // character always has n of 1.
            while (i + n < sec.length() && Character.toLowerCase(sec.charAt(i + n)) == l && "ymdhs".indexOf(l) >= 0)
                n++;
            switch (l) {
                case '"':
                    quoted = true;
                    break;
                case '\\':
                    if (i + 1 < sec.length())
                        sb.append(sec.charAt(++i));
                    break;
                case '_':
                    sb.append(' ');
                    i++;
                    break;
                case '*':
                    i++;
                    break;
                case '[': {
                    int end = sec.indexOf(']', i);
                    if (end < 0)
                        end = sec.length() - 1;
                    String in = sec.substring(i + 1, end).toLowerCase();
                    // Elapsed codes count the whole span, so 1.5 days gives 36 under [h]; the 1e-9
                    // keeps floating error from flooring a whole count one short.
                    double total = rounded * 24.0;
                    if (in.matches("h+"))
                        sb.append(pad((long) Math.floor(total + 1e-9), in.length()));
                    else if (in.matches("m+"))
                        sb.append(pad((long) Math.floor(rounded * 1440.0 + 1e-9), in.length()));
                    else if (in.matches("s+"))
                        sb.append(pad(Math.round(v * 86400.0), in.length()));
                    // After [h], a following mm means minutes, as in [h]:mm.
                    afterHour = in.startsWith("h");
                    i = end;
                    break;
                }
                case 'y':
                    // One or two y give the last two digits, zero-padded; three or more give the
                    // full year.
                    sb.append(n <= 2 ? pad(f.year % 100, 2) : Integer.toString(f.year));
                    i += n - 1;
                    break;
                case 'd':
                    // d and dd give the day, ddd the first three letters of the weekday name, and
                    // dddd or more the full name.
                    if (n == 1)
                        sb.append(f.day);
                    else if (n == 2)
                        sb.append(pad(f.day, 2));
                    else if (n == 3)
                        sb.append(DAY_NAMES[f.weekday - 1], 0, 3);
                    else
                        sb.append(DAY_NAMES[f.weekday - 1]);
                    i += n - 1;
                    break;
                case 'm': {
                    // m after an hour or before seconds is minutes, otherwise the month
                    boolean minutes = afterHour || nextIsSeconds(sec, i + n);
                    // Minute codes stop at two letters: mmm and longer are month names even after
                    // an hour, and mmmmm gives only the initial.
                    if (minutes && n <= 2)
                        sb.append(n == 1 ? Integer.toString(f.minute) : pad(f.minute, 2));
                    else if (n == 1)
                        sb.append(f.month);
                    else if (n == 2)
                        sb.append(pad(f.month, 2));
                    else if (n == 3)
                        sb.append(MONTH_NAMES[f.month - 1], 0, 3);
                    else if (n == 5)
                        sb.append(MONTH_NAMES[f.month - 1].charAt(0));
                    else
                        sb.append(MONTH_NAMES[f.month - 1]);
                    // Cleared so that a later m, as in h:mm dd/mm, reads as a month again.
                    afterHour = false;
                    i += n - 1;
                    break;
                }
                case 'h': {
                    int h = f.hour;
                    if (ampm) {
                        // The 12-hour clock maps 0 to 12 and 13 to 1.
                        h %= 12;
                        if (h == 0)
                            h = 12;
                    }
                    sb.append(n == 1 ? Integer.toString(h) : pad(h, 2));
                    afterHour = true;
                    i += n - 1;
                    break;
                }
                case 's': {
                    sb.append(n == 1 ? Integer.toString(f.second) : pad(f.second, 2));
                    afterHour = false;
                    i += n - 1;
                    // The fraction comes from the units left after whole seconds, so 432004 tenths
                    // gives 4 for "ss.0"; i then skips the point and its zeros.
                    if (fracDigits > 0 && i + 1 < sec.length() && sec.charAt(i + 1) == '.') {
                        sb.append('.').append(pad(Math.floorMod(fracUnits, fracScale), fracDigits));
                        i += 1 + fracDigits;
                    }
                    break;
                }
                case 'a':
                    // AM/PM and A/P follow f.hour; any other a is literal.
                    if (sec.regionMatches(true, i, "AM/PM", 0, 5)) {
                        sb.append(f.hour < 12 ? "AM" : "PM");
                        i += 4;
                    } else if (sec.regionMatches(true, i, "A/P", 0, 3)) {
                        sb.append(f.hour < 12 ? 'A' : 'P');
                        i += 2;
                    } else
                        sb.append(c);
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    private static boolean nextIsSeconds(String sec, int from) {
        // Looks ahead past separators: the first s means the m run was minutes, and the first y,
        // m, d or h means it was not, so mm:ss gives true and mm/dd gives false.
        for (int i = from; i < sec.length(); i++) {
            char c = Character.toLowerCase(sec.charAt(i));
            if (c == 's')
                return true;
            if ("ymdh".indexOf(c) >= 0)
                return false;
        }
        return false;
    }

    private static String pad(long n, int width) {
        // Pads with leading zeros but never truncates: pad(123, 2) is "123".
        StringBuilder s = new StringBuilder(Long.toString(n));
        while (s.length() < width)
            s.insert(0, '0');
        return s.toString();
    }

    /**
     * Numeric sections: 0, # and ? placeholders, a decimal point, thousands separators (and
     * trailing commas that scale by 1000), percent, and an exponent written E+ or E-.
     */
    private static String formatNumber(double v, String sec, boolean keepSign) {
        // tokenise: placeholders and the point keep their characters, everything else is literal
        List<Object> tokens = new ArrayList<>();
        // Counts of integer and fraction placeholders, of % signs and of scaling commas; expDigits
        // stays -1 until an exponent is seen.
        int intDigits = 0;
        int fracDigits = 0;
        int percent = 0;
        boolean point = false;
        boolean thousands = false;
        int scale = 0;
        int expDigits = -1;
        boolean expPlus = false;
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < sec.length(); i++) {
            char c = sec.charAt(i);
            if (c == '"') {
                int end = sec.indexOf('"', i + 1);
                if (end < 0)
                    end = sec.length();
                lit.append(sec, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < sec.length())
                lit.append(sec.charAt(++i));
            else if (c == '_' && i + 1 < sec.length()) {
                lit.append(' ');
                i++;
            } else if (c == '*' && i + 1 < sec.length())
                i++;
            else if (c == '[') {
                int end = sec.indexOf(']', i);
                if (end < 0)
                    end = sec.length() - 1;
                String in = sec.substring(i + 1, end);
                // [$symbol-locale] shows the symbol; colours and conditions show nothing
                if (in.startsWith("$")) {
                    int dash = in.indexOf('-');
                    // The symbol ends at the first dash, or at the bracket when there is none.
                    lit.append(in, 1, dash < 0 ? in.length() : dash);
                }
                i = end;
            } else if ((c == 'E' || c == 'e') && i + 1 < sec.length() && (sec.charAt(i + 1) == '+' || sec.charAt(i + 1) == '-')
                    && expDigits < 0) {
                // E+ or E- starts the exponent: the placeholders right after it set expDigits, the
                // exponent's width, and i is left on the last one consumed.
                flush(tokens, lit);
                expPlus = sec.charAt(i + 1) == '+';
                i += 2;
                expDigits = 0;
                while (i < sec.length() && "0#?".indexOf(sec.charAt(i)) >= 0) {
                    expDigits++;
                    i++;
                }
                i--;
                tokens.add("E");
            } else if (c == '0' || c == '#' || c == '?') {
                // Placeholders after the exponent's own digits are dropped.
                if (expDigits >= 0)
                    continue;
                flush(tokens, lit);
                tokens.add(Character.valueOf(c));
                // Placeholders before the point count toward intDigits and those after it toward
                // fracDigits; only the first point counts, and later ones are literal.
                if (point)
                    fracDigits++;
                else
                    intDigits++;
            } else if (c == '.' && !point && expDigits < 0) {
                flush(tokens, lit);
                tokens.add(Character.valueOf('.'));
                point = true;
            } else if (c == ',') {
                // a comma after the last digit placeholder scales, one between digits groups
                boolean digitAfter = false;
                for (int k = i + 1; k < sec.length() && sec.charAt(k) != ';'; k++) {
                    char d = sec.charAt(k);
                    if (d == '0' || d == '#' || d == '?') {
                        digitAfter = true;
                        break;
                    }
                    if (d != ',')
                        break;
                }
                // "#,##0" turns on grouping; in "0,," neither comma finds a placeholder after it,
                // so both scale, dividing by a million; a comma before any placeholder is literal.
                if (digitAfter && intDigits > 0 && !point)
                    thousands = true;
                else if (!digitAfter && (intDigits > 0 || fracDigits > 0))
                    scale++;
                else
                    lit.append(c);
            } else {
                // Each % multiplies the value by 100 and also stays in the output as literal text.
                if (c == '%')
                    percent++;
                lit.append(c);
            }
        }
        flush(tokens, lit);
        // Example: 0.256 with "0.0%" gives x = 25.6; the sign is handled separately through
        // negative.
        double x = Math.abs(v) * Math.pow(100, percent) / Math.pow(1000, scale);
        int exponent = 0;
        if (expDigits >= 0 && x != 0) {
            // With more than one integer placeholder, the exponent is a multiple of their count:
            // 12345 with "##0.0E+0" has floor(log10) 4, lowered to 3, giving 12.345E+3. Otherwise
            // it is the plain power of ten, so 0.05 with "0.0E+0" gets -2 and mantissa 5.
            int step = Math.max(1, intDigits);
            exponent = (int) Math.floor(Math.log10(x));
            exponent = Math.floorDiv(exponent, step) * step;
            if (intDigits > 1)
                exponent = (int) Math.floor(Math.log10(x)) - ((int) Math.floor(Math.log10(x)) % step + step) % step;
            x = x / Math.pow(10, exponent);
        }
        // Going through Double.toString rounds the shortest decimal form: 1.005 with two places
        // gives 1.01, where the exact binary value would round to 1.00.
        BigDecimal b = new BigDecimal(Double.toString(x)).setScale(fracDigits, RoundingMode.HALF_UP);
        // Rounding can carry the mantissa up to the next power: 9.96 with "0.0E+0" becomes 10.0,
        // so the exponent rises by one and the value is rounded again as 1.0.
        if (expDigits >= 0 && b.compareTo(BigDecimal.TEN.pow(Math.max(1, intDigits))) >= 0) {
            exponent += Math.max(1, intDigits);
            b = new BigDecimal(Double.toString(x / Math.pow(10, Math.max(1, intDigits)))).setScale(fracDigits, RoundingMode.HALF_UP);
        }
        String plain = b.toPlainString();
        int dot = plain.indexOf('.');
        String intStr = dot >= 0 ? plain.substring(0, dot) : plain;
        String fracStr = dot >= 0 ? plain.substring(dot + 1) : "";
        // An integer part of 0 becomes empty, so # placeholders show nothing for it: 0.5 gives
        // ".50" with "#.00" but "0.50" with "0.00".
        if (intStr.equals("0"))
            intStr = "";
        // Only one-section formats show a minus, and not when the value rounds to zero: -0.004
        // with "0.00" gives "0.00".
        boolean negative = keepSign && v < 0 && b.signum() != 0;

        // integer placeholders are filled from the right; extra digits go to the first one
        StringBuilder out = new StringBuilder();
        int intLeft = intStr.length();
        int intSeen = 0;
        int fracSeen = 0;
        boolean inFrac = false;
        boolean inExp = false;
        for (Object t : tokens) {
            if (t instanceof String) {
                String s = (String) t;
                if (s.equals("E")) {
                    inExp = true;
                    // The exponent's minus always shows and its plus only for E+, and its digits
                    // are padded to expDigits, so 3 with E+00 gives E+03.
                    out.append('E').append(exponent < 0 ? "-" : expPlus ? "+" : "");
                    out.append(pad(Math.abs(exponent), expDigits));
                } else
                    out.append(s);
                continue;
            }
            char c = (Character) t;
            if (inExp)
                continue;
            if (c == '.') {
                inFrac = true;
                // With no integer placeholders, as in ".0", the integer digits go before the
                // point, so 12.5 gives "12.5".
                if (intDigits == 0)
                    out.append(intStr);
                out.append('.');
                continue;
            }
            if (!inFrac) {
                // posFromRight is this placeholder's place counted from the units, 0 for the last
                // one.
                int posFromRight = intDigits - intSeen - 1;
                intSeen++;
                StringBuilder part = new StringBuilder();
                // For 12345 with "00", the first placeholder (place 1) takes the surplus "123" and
                // then its own "4", and the second writes "5". Missing digits pad with 0 under 0,
                // a space under ? and nothing under #, so 7 with "??0" gives "  7".
                if (intSeen == 1 && intLeft > intDigits) {
                    part.append(intStr, 0, intLeft - intDigits);
                    for (int k = intLeft - intDigits; k < intLeft - posFromRight; k++)
                        part.append(intStr.charAt(k));
                } else if (posFromRight < intLeft)
                    part.append(intStr.charAt(intLeft - 1 - posFromRight));
                else if (c == '0')
                    part.append('0');
                else if (c == '?')
                    part.append(' ');
                // Space padding and empty parts are not grouped. Example: 1234567 with "#,##0"
                // gives "1,234," at the first placeholder, then 5, 6 and 7, making 1,234,567.
                if (thousands && part.length() > 0 && part.charAt(0) != ' ')
                    part = new StringBuilder(group(part.toString(), posFromRight));
                out.append(part);
            } else {
                char d = fracSeen < fracStr.length() ? fracStr.charAt(fracSeen) : '0';
                fracSeen++;
                // A zero digit followed only by zeros is dropped under # and blanked under ?: 1.5
                // with "0.0#" gives "1.5", and with "0.0?" it gives "1.5 ".
                boolean restZero = fracStr.substring(Math.min(fracSeen - 1, fracStr.length())).replace("0", "").isEmpty();
                if (d == '0' && restZero && c != '0')
                    out.append(c == '?' ? ' ' : "");
                else
                    out.append(d);
            }
        }
        String s = out.toString();
        // The minus goes in front of everything, literals included, so -5 with "$0" gives "-$5".
        return negative ? "-" + s : s;
    }

    /**
     * Inserts thousands separators into the digits written at one placeholder, where the last
     * digit stands posFromRight places left of the units.
     */
    private static String group(String digits, int posFromRight) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // place is the digit's distance from the units; a comma follows each digit whose place
            // is a nonzero multiple of three.
            int place = posFromRight + digits.length() - 1 - i;
            sb.append(digits.charAt(i));
            if (place > 0 && place % 3 == 0)
                sb.append(',');
        }
        return sb.toString();
    }

    private static void flush(List<Object> tokens, StringBuilder lit) {
        // Pending literal text becomes one token; nothing is added when none is pending.
        if (lit.length() > 0) {
            tokens.add(lit.toString());
            lit.setLength(0);
        }
    }
}
