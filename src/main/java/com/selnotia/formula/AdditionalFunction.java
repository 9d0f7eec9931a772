/*
 * Implements the text worksheet functions in one FunctionPack subclass and picks the behaviour by
 * opcode. The no-argument constructor builds one instance per function id, with the id's position
 * in its list as the opcode. evaluate first handles the functions whose first argument need not be
 * text, then reads argument 0 as text for the rest. Every case writes its result or error into
 * args[pos]. Helpers cover the string work, wildcard search, the reading of typed numbers and
 * dates, and number formatting.
 */
package com.selnotia.formula;

import com.selnotia.util.DateFields;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Text worksheet functions, dispatched by opcode.
 */
class AdditionalFunction extends FunctionPack {

    /** Longest text a cell holds. */
    static final int MAX_TEXT = 32767;

    /**
     * This single-byte code page maps between the numbers 1..255 and characters for CHAR and CODE.
     */
    private static final Charset ANSI = Charset.forName("windows-1252");

    AdditionalFunction() {
        // A function's position in this array becomes its opcode, for example eChar 0, eValue 8
        // and eT 23. The order must match the case labels in evaluate.
        short[] ids = { eChar, eClean, eCode, eLen, eLower, eUpper, eProper, eTrim, eValue, eExact,
                eRept, eText, eMid, eReplace, eLeft, eRight, eFind, eSearch, eSubstitute, eConcatenate,
                eDollar, eUSDollar, eFixed, eT };
        for (int i = 0; i < ids.length; i++)
            new AdditionalFunction(ids[i], (byte) i).writeFlags = 4128;
    }

    AdditionalFunction(short funcNum, byte opcode) {
        super(funcNum, opcode);
    }

    @Override
    public void evaluate(Evaluator ev, Operand[] args, int pos, int argCount) {
        // The result goes into the first argument's own operand, so each case reads what it needs
        // from it before writing.
        Operand res = args[pos];
        switch (opcode) {
            case 0: { // CHAR
                if (!numbers(ev, args, pos, 1))
                    return;
                // The cast cuts toward zero before the range test, so 65.9 acts as 65 and 0.5
                // gives #VALUE!.
                int n = (int) res.value;
                if (n < 1 || n > 255)
                    res.setError(ERR_VALUE);
                else
                    setString(res, ANSI.decode(ByteBuffer.wrap(new byte[] { (byte) n })).toString());
                return;
            }
            case 8: // VALUE
                value(ev, res);
                return;
            case 11: // TEXT
                textFormat(ev, args, pos);
                return;
            case 19: { // CONCATENATE
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < argCount; i++) {
                    // The arguments are read as text in order, and the first that fails ends the
                    // call without writing a partial result.
                    String s = text(ev, args, pos, i);
                    if (s == null)
                        return;
                    sb.append(s);
                }
                setText(res, sb.toString());
                return;
            }
            case 20: // DOLLAR
            case 21: // USDOLLAR
            case 22: // FIXED
                fixed(ev, args, pos, argCount);
                return;
            case 23: // T
                // T keeps text and errors and turns numbers, booleans and empties into an empty
                // string.
                res.resolve(ev);
                if (res.isError())
                    return;
                if (!res.isText())
                    setString(res, "");
                return;
            default:
                break;
        }
        String s = text(ev, args, pos, 0);
        if (s == null)
            return;
        switch (opcode) {
            case 1: { // CLEAN: drops the control characters 0 to 31
                StringBuilder sb = new StringBuilder(s.length());
                // Only characters below 32 are dropped; 127 and characters outside the code page
                // stay.
                for (int i = 0; i < s.length(); i++)
                    if (s.charAt(i) >= 32)
                        sb.append(s.charAt(i));
                setString(res, sb.toString());
                break;
            }
            case 2: // CODE
                if (s.isEmpty())
                    res.setError(ERR_VALUE);
                else {
                    // A first character the code page cannot encode gives the code of '?'. The
                    // byte is masked because Java bytes are signed.
                    ByteBuffer b = ANSI.newEncoder().canEncode(s.charAt(0))
                            ? ANSI.encode(CharBuffer.wrap(s, 0, 1)) : null;
                    res.setNumber(b == null ? '?' : b.get(0) & 0xff);
                }
                break;
            case 3: // LEN
                // String length counts UTF-16 units, so a character outside the basic plane counts
                // as 2.
                res.setNumber(s.length());
                break;
            case 4: // LOWER
                setString(res, s.toLowerCase(Locale.ROOT));
                break;
            case 5: // UPPER
                setString(res, s.toUpperCase(Locale.ROOT));
                break;
            case 6: // PROPER
                setString(res, proper(s));
                break;
            case 7: // TRIM
                setString(res, trim(s));
                break;
            case 9: { // EXACT
                String t = text(ev, args, pos, 1);
                if (t != null)
                    res.setBoolean(s.equals(t));
                break;
            }
            case 10: { // REPT
                if (!numbers(ev, args, pos + 1, 1)) {
                    res.setError(args[pos + 1].getError());
                    break;
                }
                double n = Math.floor(args[pos + 1].value);
                // The check runs on the floored double before the int cast. For example, "ab" with
                // a count of 20000 needs 40000 characters, more than MAX_TEXT, and gives #VALUE!.
                if (n < 0 || s.length() * n > MAX_TEXT)
                    res.setError(ERR_VALUE);
                else
                    setString(res, s.repeat((int) n));
                break;
            }
            case 12: { // MID
                if (!numbers(ev, args, pos + 1, 2)) {
                    res.setError(args[pos + 1].getError());
                    break;
                }
                // Both numbers are floored, so MID("abc", 2.7, 1.9) reads start 2 and count 1 and
                // gives "b".
                double start = Math.floor(args[pos + 1].value);
                double count = Math.floor(args[pos + 2].value);
                if (start < 1 || count < 0)
                    res.setError(ERR_VALUE);
                else
                    setString(res, substring(s, start - 1, count));
                break;
            }
            case 13: { // REPLACE
                if (!numbers(ev, args, pos + 1, 2)) {
                    res.setError(args[pos + 1].getError());
                    break;
                }
                String with = text(ev, args, pos, 3);
                if (with == null)
                    break;
                double start = Math.floor(args[pos + 1].value);
                double count = Math.floor(args[pos + 2].value);
                if (start < 1 || count < 0) {
                    res.setError(ERR_VALUE);
                    break;
                }
                // Both ends are clamped to the length, so a start past the end appends:
                // REPLACE("abc", 5, 2, "X") gives "abcX".
                int from = (int) Math.min(start - 1, s.length());
                int to = (int) Math.min(from + count, s.length());
                setText(res, s.substring(0, from) + with + s.substring(to));
                break;
            }
            case 14: // LEFT
            case 15: { // RIGHT
                double n = optNumber(ev, args, pos, argCount, 1, 1.0);
                if (Double.isNaN(n))
                    break;
                n = Math.floor(n);
                // A negative count gives #VALUE!. RIGHT starts at length minus n clamped at 0, so
                // RIGHT("abc", 5) gives "abc".
                if (n < 0)
                    res.setError(ERR_VALUE);
                else if (opcode == 14)
                    setString(res, substring(s, 0, n));
                else
                    setString(res, s.substring((int) Math.max(0, s.length() - n)));
                break;
            }
            case 16: // FIND
            case 17: { // SEARCH
                String within = text(ev, args, pos, 1);
                if (within == null)
                    break;
                double start = optNumber(ev, args, pos, argCount, 2, 1.0);
                if (Double.isNaN(start))
                    break;
                start = Math.floor(start);
                // The start may pass the length by one only when the search text is empty.
                // FIND("", "abc", 4) gives 4, while FIND("x", "abc", 4) gives #VALUE!.
                if (start < 1 || start > within.length() + (s.isEmpty() ? 1 : 0)) {
                    res.setError(ERR_VALUE);
                    break;
                }
                // FIND matches exactly with indexOf, while SEARCH ignores case and takes
                // wildcards.
                int at = opcode == 16 ? within.indexOf(s, (int) start - 1)
                        : search(s, within, (int) start - 1);
                if (at < 0)
                    res.setError(ERR_VALUE);
                else
                    res.setNumber(at + 1);
                break;
            }
            case 18: { // SUBSTITUTE
                String old = text(ev, args, pos, 1);
                // with is read only when old was, so a failure in either one leaves with null.
                String with = old == null ? null : text(ev, args, pos, 2);
                if (with == null)
                    break;
                // The default of 0 replaces every occurrence. A given instance must be at least 1
                // and is truncated, so 2.9 replaces the second occurrence.
                double instance = optNumber(ev, args, pos, argCount, 3, 0.0);
                if (Double.isNaN(instance))
                    break;
                if (argCount > 3 && instance < 1) {
                    res.setError(ERR_VALUE);
                    break;
                }
                setText(res, substitute(s, old, with, (int) instance));
                break;
            }
            default:
                break;
        }
    }

    /**
     * A result longer than MAX_TEXT becomes #VALUE! instead of being stored.
     */
    private static void setText(Operand res, String s) {
        if (s.length() > MAX_TEXT)
            res.setError(ERR_VALUE);
        else
            setString(res, s);
    }

    /**
     * Start and count arrive as floored doubles. A start at or past the end gives "", and any
     * count past the end reads to the end.
     */
    private static String substring(String s, double start, double count) {
        if (start >= s.length())
            return "";
        int from = (int) start;
        return s.substring(from, (int) Math.min(s.length(), from + count));
    }

    /**
     * Upper-cases every letter that follows a non-letter and lower-cases the others.
     */
    static String proper(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // inWord records whether the previous character was a letter, so "o'neil 2nd" becomes
        // "O'Neil 2Nd".
        boolean inWord = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(inWord ? Character.toLowerCase(c) : Character.toUpperCase(c));
            inWord = Character.isLetter(c);
        }
        return sb.toString();
    }

    /**
     * Drops leading and trailing spaces and turns each inner run of spaces into one.
     */
    static String trim(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ' ' counts as a space here, not tabs. A space is skipped when nothing is kept
            // yet or when the last kept character is a space.
            if (c == ' ' && (sb.length() == 0 || sb.charAt(sb.length() - 1) == ' '))
                continue;
            sb.append(c);
        }
        int n = sb.length();
        // At most one trailing space can remain after the loop, so "  a   b  " ends up as "a b".
        if (n > 0 && sb.charAt(n - 1) == ' ')
            sb.setLength(n - 1);
        return sb.toString();
    }

    /**
     * Replaces every occurrence of old, or only the instance-th when instance is positive.
     */
    static String substitute(String s, String old, String with, int instance) {
        // Empty old text would match at every position without advancing, so the text is returned
        // unchanged.
        if (old.isEmpty())
            return s;
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int n = 0;
        int at;
        // The search resumes after each match, so matches never overlap: substitute("aaa", "aa",
        // "b", 0) gives "ba".
        while ((at = s.indexOf(old, from)) >= 0) {
            n++;
            sb.append(s, from, at);
            sb.append(instance <= 0 || n == instance ? with : old);
            from = at + old.length();
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    /**
     * Position of pattern in s from start, without regard to case. In pattern, ? stands for any
     * character, * for any run of characters, and ~ makes the next character literal.
     */
    static int search(String pattern, String s, int start) {
        // Every start up to the text length is tried, so an empty pattern matches at start itself.
        for (int i = start; i <= s.length(); i++)
            if (matchAt(pattern, 0, s, i, false) >= 0)
                return i;
        return -1;
    }

    /**
     * Matches pattern from index p against s from index i. With whole set, the match must reach
     * the end of s. Returns the end of the match in s, or -1.
     */
    static int matchAt(String pattern, int p, String s, int i, boolean whole) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            // A star tries the longest remaining text first and backs off one character at a time.
            // It returns the first end at which the rest of the pattern matches.
            if (c == '*') {
                for (int k = s.length(); k >= i; k--) {
                    int end = matchAt(pattern, p + 1, s, k, whole);
                    if (end >= 0)
                        return end;
                }
                return -1;
            }
            // A tilde at the end of the pattern has nothing to escape and is matched as a literal
            // tilde.
            if (c == '~' && p + 1 < pattern.length()) {
                c = pattern.charAt(++p);
                if (i >= s.length() || !sameIgnoreCase(c, s.charAt(i)))
                    return -1;
            } else if (c == '?') {
                if (i >= s.length())
                    return -1;
            } else if (i >= s.length() || !sameIgnoreCase(c, s.charAt(i)))
                return -1;
            p++;
            i++;
        }
        // Without whole, any prefix match counts, which is what search needs.
        return whole && i != s.length() ? -1 : i;
    }

    private static boolean sameIgnoreCase(char a, char b) {
        return a == b || Character.toUpperCase(a) == Character.toUpperCase(b)
                || Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    /**
     * VALUE: a number stays, text is read as a number, percentage, currency amount, date or
     * time; anything else is #VALUE!.
     */
    private static void value(Evaluator ev, Operand res) {
        res.resolve(ev);
        if (res.isError())
            return;
        if (res.isNumber()) {
            res.setNumber(res.value);
            return;
        }
        // An empty value counts as 0, and any other value that is not text, such as a boolean,
        // gives #VALUE!.
        if (res.isEmpty()) {
            res.setNumber(0.0);
            return;
        }
        if (!res.isText()) {
            res.setError(ERR_VALUE);
            return;
        }
        double v = parseValue(str(res));
        if (Double.isNaN(v))
            res.setError(ERR_VALUE);
        else
            res.setNumber(v);
    }

    /**
     * Reads text the way a typed entry is read: an optional sign or parentheses, a currency
     * sign, thousands separators, an exponent, a trailing percent, or else a date and/or time.
     * NaN when the text is none of these.
     */
    static double parseValue(String text) {
        // Dates are tried first, so "1/2" reads as 2 January of the current year, not as a
        // fraction.
        String s = text.trim();
        if (s.isEmpty())
            return Double.NaN;
        double dt = parseDateTime(s);
        if (!Double.isNaN(dt))
            return dt;
        boolean negative = false;
        // A minus inside parentheses flips the sign back, so "(-5)" gives 5.
        if (s.startsWith("(") && s.endsWith(")")) {
            negative = true;
            s = s.substring(1, s.length() - 1).trim();
        }
        if (s.startsWith("-")) {
            negative = !negative;
            s = s.substring(1).trim();
        } else if (s.startsWith("+"))
            s = s.substring(1).trim();
        if (s.startsWith("$"))
            s = s.substring(1).trim();
        // A minus after the currency sign counts only when no sign came before it, so "$-5" gives
        // -5 but "-$-5" fails the final pattern.
        if (s.startsWith("-") && !negative) {
            negative = true;
            s = s.substring(1).trim();
        }
        double scale = 1.0;
        // The trailing percent scales by 0.01, so "12.5%" gives 0.125.
        if (s.endsWith("%")) {
            scale = 0.01;
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.isEmpty())
            return Double.NaN;
        // thousands separators must stand between digits in groups of three
        int dot = s.indexOf('.');
        int e = Math.max(s.indexOf('e'), s.indexOf('E'));
        // Only the integer part is stripped of separators, so "1,234.5" gives 1234.5 but "1.000,5"
        // fails.
        int intEnd = dot >= 0 ? dot : e >= 0 ? e : s.length();
        if (s.indexOf(',') >= 0) {
            String intPart = s.substring(0, intEnd);
            if (!intPart.matches("\\d{1,3}(,\\d{3})*"))
                return Double.NaN;
            s = intPart.replace(",", "") + s.substring(intEnd);
        }
        // At least one digit is needed, a bare point may stand at either end as in "5." or ".5",
        // and an exponent may follow.
        if (!s.matches("(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"))
            return Double.NaN;
        double v = Double.parseDouble(s) * scale;
        return negative ? -v : v;
    }

    private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };

    /**
     * Date and time text to a serial: a date in year-month-day, month/day/year or
     * day-month name-year form, a time as h:mm[:ss] with optional AM/PM, or a date followed by a
     * time. NaN when the text is neither.
     */
    static double parseDateTime(String s) {
        s = s.trim();
        String datePart = s;
        String timePart = null;
        // Without a colon, text that holds a space and ends in a digit followed by a, am, p or pm
        // is a time alone, as in "3 pm".
        int sp = s.indexOf(' ');
        if (s.indexOf(':') >= 0) {
            // the time is the part with the colon; a date may stand in front of it
            int colon = s.indexOf(':');
            // The date is whatever stands before the last space ahead of the first colon, so
            // "2020-01-15 13:30" splits into "2020-01-15" and "13:30".
            int cut = s.lastIndexOf(' ', colon);
            if (cut < 0) {
                datePart = null;
                timePart = s;
            } else {
                datePart = s.substring(0, cut).trim();
                timePart = s.substring(cut + 1).trim();
            }
        } else if (sp >= 0 && s.toLowerCase(Locale.ROOT).matches(".*\\d\\s*[ap]m?")) {
            datePart = null;
            timePart = s;
        }
        // A time alone gives a fraction of a day, so "6:00" gives 0.25.
        double date = 0.0;
        if (datePart != null) {
            date = parseDate(datePart);
            if (Double.isNaN(date))
                return Double.NaN;
        }
        if (timePart != null) {
            double time = parseTime(timePart);
            if (Double.isNaN(time))
                return Double.NaN;
            date += time;
        }
        return date;
    }

    private static double parseDate(String s) {
        // Plain numbers such as "1,234" or "5.5" are refused here, so parseValue reads them as
        // numbers.
        if (s.matches("[\\d,]*\\.?\\d*"))
            return Double.NaN;
        // Dashes, slashes, spaces, commas and points all separate fields, so "Jan 15, 2020" gives
        // three parts.
        String[] p = s.split("[-/ ,.]+");
        if (p.length < 2 || p.length > 3)
            return Double.NaN;
        int year;
        int month;
        int day;
        try {
            int m0 = monthOf(p[0]);
            int m1 = monthOf(p[1]);
            if (m1 > 0) { // 15-Jan-2020, 15 Jan
                day = Integer.parseInt(p[0]);
                month = m1;
                // A missing year takes the current year from the system clock.
                year = p.length == 3 ? Integer.parseInt(p[2]) : java.time.LocalDate.now().getYear();
            } else if (m0 > 0) { // Jan 15 2020, Jan-2020
                month = m0;
                if (p.length == 3) {
                    day = Integer.parseInt(p[1]);
                    year = Integer.parseInt(p[2]);
                } else if (p[1].length() == 4) {
                    day = 1;
                    year = Integer.parseInt(p[1]);
                } else {
                    day = Integer.parseInt(p[1]);
                    year = java.time.LocalDate.now().getYear();
                }
            } else if (p[0].length() == 4 && p.length == 3) { // 2020-01-15
                year = Integer.parseInt(p[0]);
                month = Integer.parseInt(p[1]);
                day = Integer.parseInt(p[2]);
            } else { // 1/15/2020, 1/15
                month = Integer.parseInt(p[0]);
                day = Integer.parseInt(p[1]);
                year = p.length == 3 ? Integer.parseInt(p[2]) : java.time.LocalDate.now().getYear();
            }
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
        // Two-digit years 0..29 map to 2000..2029 and 30..99 to 1900..1999, so 1/15/29 falls in
        // 2029 and 1/15/30 in 1930.
        if (year < 30)
            year += 2000;
        else if (year < 100)
            year += 1900;
        if (month < 1 || month > 12 || day < 1 || day > DateFields.daysInMonth(month, year) || year > 9999)
            return Double.NaN;
        // 29 February 1900 returns serial 60 directly instead of going through
        // DateFields.serialOf.
        if (month == 2 && day == 29 && year == 1900)
            return 60.0;
        double serial = DateFields.serialOf(year, month, day, 0);
        return serial < 1 ? Double.NaN : serial;
    }

    private static int monthOf(String s) {
        // Any word that begins with a month's first three letters counts, so "March" and "Marx"
        // both give 3.
        if (s.length() < 3 || !Character.isLetter(s.charAt(0)))
            return 0;
        String l = s.toLowerCase(Locale.ROOT);
        for (int i = 0; i < 12; i++)
            if (l.startsWith(MONTHS[i]))
                return i + 1;
        return 0;
    }

    private static double parseTime(String s) {
        String l = s.toLowerCase(Locale.ROOT).trim();
        int ampm = 0;
        if (l.endsWith("am") || l.endsWith("a")) {
            ampm = 1;
            l = l.substring(0, l.length() - (l.endsWith("am") ? 2 : 1)).trim();
        } else if (l.endsWith("pm") || l.endsWith("p")) {
            ampm = 2;
            l = l.substring(0, l.length() - (l.endsWith("pm") ? 2 : 1)).trim();
        }
        String[] p = l.split(":");
        // An hour alone is allowed only with a marker: "3 pm" passes, but "3" does not.
        if (p.length > 3 || (p.length == 1 && ampm == 0))
            return Double.NaN;
        double h;
        double m = 0;
        double sec = 0;
        try {
            h = Integer.parseInt(p[0]);
            if (p.length > 1)
                m = Integer.parseInt(p[1]);
            if (p.length > 2)
                sec = Double.parseDouble(p[2]);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
        // With a marker the hour must be 1..12. Without one it is not capped, so "25:00" gives
        // about 1.0417.
        if (m >= 60 || sec >= 60 || (ampm != 0 && (h < 1 || h > 12)))
            return Double.NaN;
        // 12 AM becomes hour 0, and PM adds 12 to any hour except 12, so "1:15 pm" gives about
        // 0.5521.
        if (ampm == 1 && h == 12)
            h = 0;
        else if (ampm == 2 && h != 12)
            h += 12;
        return (h * 3600 + m * 60 + sec) / 86400.0;
    }

    /**
     * DOLLAR, USDOLLAR and FIXED: the number rounded to decimals places (left of the point when
     * negative), with thousands separators unless FIXED's third argument is true. DOLLAR puts a
     * currency sign in front and shows negatives in parentheses.
     */
    private void fixed(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        if (!numbers(ev, args, pos, 1))
            return;
        double x = res.value;
        double decimals = optNumber(ev, args, pos, argCount, 1, 2.0);
        if (Double.isNaN(decimals))
            return;
        boolean noCommas = false;
        // Only FIXED reads a third argument. A negative result from logical ends the call, and 1
        // turns the commas off.
        if (opcode == 22 && argCount > 2) {
            int l = logical(ev, args, pos, 2);
            if (l < 0)
                return;
            noCommas = l == 1;
        }
        int d = (int) Math.floor(decimals);
        if (d > 127) {
            res.setError(ERR_VALUE);
            return;
        }
        // Going through Double.toString rounds the decimal form, so 2.675 becomes 2.68 under
        // HALF_UP.
        BigDecimal v = new BigDecimal(Double.toString(Math.abs(x))).setScale(d, RoundingMode.HALF_UP);
        // A negative d rounds to tens, hundreds and so on, and the second setScale drops the
        // exponent form: 1234.5 with d = -2 gives "1200".
        if (d < 0)
            v = v.setScale(0, RoundingMode.HALF_UP);
        String digits = v.toPlainString();
        if (!noCommas) {
            int point = digits.indexOf('.');
            String intPart = point >= 0 ? digits.substring(0, point) : digits;
            String frac = point >= 0 ? digits.substring(point) : "";
            StringBuilder sb = new StringBuilder();
            // A comma goes before every digit that has a multiple of three digits to its right, so
            // "1234567" becomes "1,234,567".
            for (int i = 0; i < intPart.length(); i++) {
                if (i > 0 && (intPart.length() - i) % 3 == 0)
                    sb.append(',');
                sb.append(intPart.charAt(i));
            }
            digits = sb + frac;
        }
        // A value that rounds to zero shows no minus, so FIXED(-0.001, 2) gives "0.00".
        boolean negative = x < 0 && v.signum() != 0;
        if (opcode == 22)
            setString(res, negative ? "-" + digits : digits);
        else
            setString(res, negative ? "($" + digits + ")" : "$" + digits);
    }

    /**
     * TEXT(value, format): the value written through a number format code.
     */
    private static void textFormat(Evaluator ev, Operand[] args, int pos) {
        Operand res = args[pos];
        String format = text(ev, args, pos, 1);
        if (format == null)
            return;
        res.resolve(ev);
        if (res.isError())
            return;
        double v;
        if (res.isNumber())
            v = res.value;
        else if (res.isBoolean()) {
            // Booleans skip number formatting and go through formatText as TRUE or FALSE.
            setString(res, NumberFormatter.formatText(format, res.value != 0.0 ? "TRUE" : "FALSE"));
            return;
        }
        else if (res.isEmpty())
            v = 0.0;
        else {
            String s = res.isText() ? str(res) : null;
            // Text that reads as a number, date or time is formatted as that number. Other text
            // goes through formatText.
            v = s == null ? Double.NaN : parseValue(s);
            if (Double.isNaN(v)) {
                // text that is not a number goes through the text section, or stays as it is
                setString(res, NumberFormatter.formatText(format, s == null ? FunctionPack.text(res) : s));
                return;
            }
        }
        String out = NumberFormatter.format(v, format);
        if (out == null)
            res.setError(ERR_VALUE);
        else
            setString(res, out);
    }
}
