/*
 * Implements date, time and financial worksheet functions in one class. The no-argument
 * constructor creates one instance per function id, with the id's position in the list as opcode,
 * and evaluate switches on that opcode. Date and time cases convert arguments with the
 * FunctionPack helpers and work on serial day numbers through DateFields. Every other opcode goes
 * to financial, which converts the required arguments once and reads the optional ones in order,
 * stopping at the first that fails. The static helpers hold the time-value and depreciation
 * formulas.
 */
package com.selnotia.formula;

import com.selnotia.util.DateFields;
import java.time.LocalDateTime;

/**
 * Date, time and financial worksheet functions, dispatched by opcode.
 */
class SupplementaryFunction extends FunctionPack {

    SupplementaryFunction() {
        // The order of ids fixes the opcodes used in the switches below, DATE 0 through VDB 25;
        // reordering it changes which function each case runs.
        short[] ids = { eDate, eTime, eDay, eMonth, eYear, eWeekday, eHour, eMinute, eSecond, eNow,
                eToday, eDateValue, eTimeValue, eDays360, ePV, eFV, eNPer, ePmt, eRate, eIPmt,
                ePPmt, eSLN, eSYD, eDDB, eDB, eVDB };
        // Every instance gets the same writeFlags value.
        for (int i = 0; i < ids.length; i++)
            new SupplementaryFunction(ids[i], (byte) i).writeFlags = 4128;
    }

    SupplementaryFunction(short funcNum, byte opcode) {
        super(funcNum, opcode);
    }

    @Override
    public void evaluate(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        switch (opcode) {
            case 0: { // DATE
                if (!numbers(ev, args, pos, 3))
                    return;
                // The year is floored before the range check, so 2024.9 counts as 2024.
                int y = (int) Math.floor(res.value);
                if (y < 0 || y >= 10000) {
                    res.setError(ERR_NUM);
                    return;
                }
                // Years 0 to 1899 are taken as offsets from 1900: 99 gives 1999, and 1899 gives
                // 3799.
                if (y < 1900)
                    y += 1900;
                // Month and day are floored and passed to serialOf without any range check here.
                double serial = DateFields.serialOf(y, (int) Math.floor(args[pos + 1].value), (int) Math.floor(args[pos + 2].value), 0);
                if (Double.isNaN(serial) || serial < 0 || serial > DateFields.MAX_SERIAL)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(serial);
                return;
            }
            case 1: { // TIME
                if (!numbers(ev, args, pos, 3))
                    return;
                // Each part is floored and may be negative as long as the total is not: TIME(1,
                // -30, 0) is 1800 seconds.
                double secs = Math.floor(res.value) * 3600.0 + Math.floor(args[pos + 1].value) * 60.0 + Math.floor(args[pos + 2].value);
                // The limit is 32768 hours; within it only the fraction of a day is kept, so
                // TIME(25, 0, 0) gives 3600 / 86400 = 0.0417.
                if (secs < 0 || secs >= 32768.0 * 3600.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber((secs % 86400.0) / 86400.0);
                return;
            }
            case 2: // DAY
            case 3: // MONTH
            case 4: // YEAR
            case 6: // HOUR
            case 7: // MINUTE
            case 8: { // SECOND
                DateFields f = fields(ev, args, pos);
                if (f == null)
                    return;
                int v = opcode == 2 ? f.day : opcode == 3 ? f.month : opcode == 4 ? f.year
                        : opcode == 6 ? f.hour : opcode == 7 ? f.minute : f.second;
                res.setNumber(v);
                return;
            }
            case 5: { // WEEKDAY
                DateFields f = fields(ev, args, pos);
                if (f == null)
                    return;
                // The return type defaults to 1, and a NaN ends the call without writing a result
                // here.
                double type = optNumber(ev, args, pos, argCount, 1, 1.0);
                if (Double.isNaN(type))
                    return;
                int w = weekday(f.weekday, (int) type);
                if (w < 0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(w);
                return;
            }
            case 9: // NOW
            case 10: { // TODAY
                // The clock is read in the system default time zone, and TODAY and NOW share the
                // day part.
                LocalDateTime now = LocalDateTime.now();
                double serial = DateFields.serialOf(now.getYear(), now.getMonthValue(), now.getDayOfMonth(), 0);
                // NOW adds the elapsed part of the day, nanoseconds included; 18:00 adds 64800 /
                // 86400 = 0.75.
                if (opcode == 9)
                    serial += (now.getHour() * 3600.0 + now.getMinute() * 60.0 + now.getSecond() + now.getNano() / 1e9) / 86400.0;
                res.setNumber(serial);
                return;
            }
            case 11: // DATEVALUE
            case 12: { // TIMEVALUE
                String s = text(ev, args, pos, 0);
                if (s == null)
                    return;
                double v = AdditionalFunction.parseDateTime(s);
                // DATEVALUE rejects parsed values below 1 and keeps the whole day; TIMEVALUE keeps
                // only the fraction, so 1.75 gives 0.75.
                if (Double.isNaN(v) || (opcode == 11 && v < 1.0))
                    res.setError(ERR_VALUE);
                else
                    res.setNumber(opcode == 11 ? Math.floor(v) : v - Math.floor(v));
                return;
            }
            case 13: // DAYS360
                days360(ev, args, pos, argCount);
                return;
            default:
                break;
        }
        financial(ev, args, pos, argCount);
    }

    /**
     * Calendar fields of the first argument, or null with the error set.
     */
    private static DateFields fields(Evaluator ev, Operand[] args, int pos) {
        Operand res = args[pos];
        if (!numbers(ev, args, pos, 1))
            return null;
        DateFields f = new DateFields();
        if (!f.setSerial(res.value, 0)) {
            res.setError(ERR_NUM);
            return null;
        }
        return f;
    }

    /**
     * Day number in the week for WEEKDAY's return type; -1 for an unknown type.
     */
    static int weekday(int sundayBased, int type) {
        // sundayBased runs from 1 for Sunday to 7 for Saturday: Sunday gives (1 + 5) % 7 = 6 and
        // Monday gives (2 + 5) % 7 = 0.
        int mondayZero = (sundayBased + 5) % 7; // Monday 0 .. Sunday 6
        switch (type) {
            case 1:
            case 17:
                return sundayBased;
            case 2:
            case 11:
                return mondayZero + 1;
            case 3:
                return mondayZero;
            // Type 12 makes Tuesday 1: Tuesday gives (1 - 1 + 7) % 7 + 1 = 1 and Monday gives (0 -
            // 1 + 7) % 7 + 1 = 7.
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // the week starts on Tuesday (12) through Saturday (16)
                return (mondayZero - (type - 11) + 7) % 7 + 1;
            default:
                return -1;
        }
    }

    /**
     * DAYS360(start, end[, european]): days between two dates on a year of twelve 30-day
     * months. The US method counts the last day of February and any 31st as the 30th, and an
     * ending 31st as the 30th only when the start is the 30th or later.
     */
    private static void days360(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        if (!numbers(ev, args, pos, 2))
            return;
        boolean european = false;
        if (argCount > 2) {
            // A negative l ends the call, 1 selects the European method, and any other value keeps
            // the US method.
            int l = logical(ev, args, pos, 2);
            if (l < 0)
                return;
            european = l == 1;
        }
        DateFields a = new DateFields();
        DateFields b = new DateFields();
        if (!a.setSerial(res.value, 0) || !b.setSerial(args[pos + 1].value, 0)) {
            res.setError(ERR_NUM);
            return;
        }
        int d1 = a.day;
        int d2 = b.day;
        if (european) {
            if (d1 == 31)
                d1 = 30;
            if (d2 == 31)
                d2 = 30;
        } else {
            // Only a start date on the last day of February is moved to 30; an end date in
            // February is left as it is.
            if (d1 == 31 || (a.month == 2 && d1 == DateFields.daysInMonth(2, a.year)))
                d1 = 30;
            // E.g. January 31 to March 31: both days become 30, giving 2 * 30 + 0 = 60; from
            // January 15 the end day stays 31, giving 60 + 16 = 76.
            if (d2 == 31 && d1 >= 30)
                d2 = 30;
        }
        // Years, months and days are combined independently, so an end date before the start gives
        // a negative count.
        res.setNumber((b.year - a.year) * 360.0 + (b.month - a.month) * 30.0 + (d2 - d1));
    }

    private void financial(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        // SYD, IPMT, PPMT, DDB and DB need four numbers, VDB five and the rest three; optional
        // arguments are read later by position.
        int required = opcode == 22 || opcode == 19 || opcode == 20 || opcode == 23 || opcode == 24 ? 4
                : opcode == 25 ? 5 : 3;
        if (!numbers(ev, args, pos, required))
            return;
        double a = res.value;
        double b = args[pos + 1].value;
        double c = args[pos + 2].value;
        // d is 0 for the three-argument functions, none of which read it.
        double d = required > 3 ? args[pos + 3].value : 0.0;
        switch (opcode) {
            case 14: // PV(rate, nper, pmt[, fv[, type]])
            case 15: // FV(rate, nper, pmt[, pv[, type]])
            case 17: { // PMT(rate, nper, pv[, fv[, type]])
                double e = optNumber(ev, args, pos, argCount, 3, 0.0);
                // Each optional read is skipped once an earlier one gave NaN, so only the first
                // failure counts and t carries it to the check.
                double t = Double.isNaN(e) ? e : optNumber(ev, args, pos, argCount, 4, 0.0);
                if (Double.isNaN(t))
                    return;
                // Any non-zero type means payments fall at the start of the period.
                int type = t != 0.0 ? 1 : 0;
                // PMT with zero periods reports ERR_NUM before the formula would divide by zero.
                if (opcode == 14)
                    result(res, pv(a, b, c, e, type));
                else if (opcode == 15)
                    result(res, fv(a, b, c, e, type));
                else if (b == 0.0)
                    res.setError(ERR_NUM);
                else
                    result(res, pmt(a, b, c, e, type));
                return;
            }
            case 16: { // NPER(rate, pmt, pv[, fv[, type]])
                double e = optNumber(ev, args, pos, argCount, 3, 0.0);
                double t = Double.isNaN(e) ? e : optNumber(ev, args, pos, argCount, 4, 0.0);
                if (Double.isNaN(t))
                    return;
                result(res, nper(a, b, c, e, t != 0.0 ? 1 : 0));
                return;
            }
            case 18: { // RATE(nper, pmt, pv[, fv[, type[, guess]]])
                double e = optNumber(ev, args, pos, argCount, 3, 0.0);
                double t = Double.isNaN(e) ? e : optNumber(ev, args, pos, argCount, 4, 0.0);
                double guess = Double.isNaN(t) ? t : optNumber(ev, args, pos, argCount, 5, 0.1);
                if (Double.isNaN(guess))
                    return;
                result(res, rate(a, b, c, e, t != 0.0 ? 1 : 0, guess));
                return;
            }
            case 19: // IPMT(rate, per, nper, pv[, fv[, type]])
            case 20: { // PPMT
                double e = optNumber(ev, args, pos, argCount, 4, 0.0);
                double t = Double.isNaN(e) ? e : optNumber(ev, args, pos, argCount, 5, 0.0);
                if (Double.isNaN(t))
                    return;
                int type = t != 0.0 ? 1 : 0;
                // Here b is the period, c the number of periods and d the present value; the
                // period must lie between 1 and nper.
                if (b < 1 || b > c || c <= 0) {
                    res.setError(ERR_NUM);
                    return;
                }
                double payment = pmt(a, c, d, e, type);
                double interest = ipmt(a, b, payment, d, type);
                // The principal part is the whole payment less its interest.
                result(res, opcode == 19 ? interest : payment - interest);
                return;
            }
            case 21: // SLN(cost, salvage, life)
                if (c == 0.0)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber((a - b) / c);
                return;
            case 22: // SYD(cost, salvage, life, per)
                // E.g. cost 1000, salvage 100, life 4, period 1: 900 * 4 * 2 / 20 = 360.
                if (c <= 0 || d <= 0 || d > c)
                    res.setError(ERR_NUM);
                else
                    res.setNumber((a - b) * (c - d + 1) * 2.0 / (c * (c + 1)));
                return;
            case 23: { // DDB(cost, salvage, life, period[, factor])
                double factor = optNumber(ev, args, pos, argCount, 4, 2.0);
                if (Double.isNaN(factor))
                    return;
                if (a < 0 || b < 0 || c <= 0 || d <= 0 || d > c || factor <= 0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(ddb(a, b, c, d, factor));
                return;
            }
            case 24: { // DB(cost, salvage, life, period[, month])
                double month = optNumber(ev, args, pos, argCount, 4, 12.0);
                if (Double.isNaN(month))
                    return;
                month = Math.floor(month);
                d = Math.floor(d);
                // Month and period are floored first, and a short first year (month below 12)
                // allows one extra period, life + 1.
                if (a < 0 || b < 0 || c <= 0 || d <= 0 || month < 1 || month > 12 || d > c + (month < 12 ? 1 : 0))
                    res.setError(ERR_NUM);
                else
                    res.setNumber(db(a, b, c, (int) d, month));
                return;
            }
            case 25: { // VDB(cost, salvage, life, start, end[, factor[, no_switch]])
                // The end period is already a number because VDB requires five converted
                // arguments.
                double end = args[pos + 4].value;
                double factor = optNumber(ev, args, pos, argCount, 5, 2.0);
                if (Double.isNaN(factor))
                    return;
                boolean noSwitch = false;
                if (argCount > 6) {
                    int l = logical(ev, args, pos, 6);
                    if (l < 0)
                        return;
                    noSwitch = l == 1;
                }
                if (a < 0 || b < 0 || c <= 0 || d < 0 || end < d || end > c || factor <= 0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(vdb(a, b, c, d, end, factor, noSwitch));
                return;
            }
            default:
                break;
        }
    }

    static double pv(double rate, double nper, double pmt, double fv, int type) {
        // At zero rate nothing is discounted: PV(0, 10, -100) is 1000.
        if (rate == 0.0)
            return -(fv + pmt * nper);
        double f = Math.pow(1.0 + rate, nper);
        // f is the growth over nper periods; payments at the start earn one more period, hence the
        // 1 + rate * type factor.
        return -(fv + pmt * (1.0 + rate * type) * (f - 1.0) / rate) / f;
    }

    static double fv(double rate, double nper, double pmt, double pv, int type) {
        if (rate == 0.0)
            return -(pv + pmt * nper);
        double f = Math.pow(1.0 + rate, nper);
        return -(pv * f + pmt * (1.0 + rate * type) * (f - 1.0) / rate);
    }

    static double pmt(double rate, double nper, double pv, double fv, int type) {
        // E.g. PMT(0, 10, 1000) spreads the value evenly as -100.
        if (rate == 0.0)
            return -(pv + fv) / nper;
        double f = Math.pow(1.0 + rate, nper);
        return -rate * (fv + pv * f) / ((1.0 + rate * type) * (f - 1.0));
    }

    /**
     * With zero rate and zero payment no period count exists, and NaN is returned.
     */
    static double nper(double rate, double pmt, double pv, double fv, int type) {
        if (rate == 0.0)
            return pmt == 0.0 ? Double.NaN : -(pv + fv) / pmt;
        double p = pmt * (1.0 + rate * type);
        // Solves the future-value equation for nper with logarithms; a non-positive ratio inside
        // the log gives NaN.
        return Math.log((p - fv * rate) / (p + pv * rate)) / Math.log(1.0 + rate);
    }

    /**
     * Interest part of payment number per: the interest on the balance left after per - 1
     * payments; none in the first period when payments fall at the start.
     */
    static double ipmt(double rate, double per, double pmt, double pv, int type) {
        if (type == 1 && per == 1)
            return 0.0;
        // With payments at the start, the interest is divided by 1 + rate to move it back one
        // period.
        double interest = fv(rate, per - 1, pmt, pv, type) * rate;
        return type == 1 ? interest / (1.0 + rate) : interest;
    }

    /**
     * Rate per period by Newton's method from guess, at most 50 steps; NaN when it does not
     * settle within 1e-10.
     */
    static double rate(double nper, double pmt, double pv, double fv, int type, double guess) {
        double r = guess;
        for (int i = 0; i < 50; i++) {
            double f;
            double df;
            // The closed form divides by r, so near zero the limits as r goes to 0 are used for f
            // and its slope.
            if (Math.abs(r) < 1e-12) {
                f = pv + pmt * nper + fv;
                df = pv * nper + pmt * (nper * (nper - 1) / 2.0 + type * nper);
            } else {
                double g = Math.pow(1.0 + r, nper);
                double dg = nper * Math.pow(1.0 + r, nper - 1);
                f = pv * g + pmt * (1.0 + r * type) * (g - 1.0) / r + fv;
                df = pv * dg + pmt * (type * (g - 1.0) / r + (1.0 + r * type) * (dg * r - (g - 1.0)) / (r * r));
            }
            // A flat or undefined slope gives no Newton step, so NaN is returned instead of
            // dividing.
            if (df == 0.0 || Double.isNaN(df))
                return Double.NaN;
            double next = r - f / df;
            if (Math.abs(next - r) < 1e-10)
                return next;
            r = next;
        }
        return Double.NaN;
    }

    /**
     * Double-declining balance depreciation for period; a fractional period takes its share of
     * the next whole period.
     */
    static double ddb(double cost, double salvage, double life, double period, double factor) {
        double book = cost;
        double dep = 0.0;
        // Whole periods up to the ceiling are run, each charging factor / life of the book value,
        // but never below salvage.
        int whole = (int) Math.ceil(period);
        for (int i = 1; i <= whole; i++) {
            dep = Math.min(book * factor / life, Math.max(0.0, book - salvage));
            book -= dep;
        }
        double frac = period - Math.floor(period);
        // E.g. cost 1000, salvage 100, life 5, factor 2: period 1 gives 400, period 2 gives 240,
        // and period 1.5 gives half of 240, that is 120.
        return frac > 0 ? dep * frac : dep;
    }

    /**
     * Fixed-declining balance depreciation, the rate rounded to three places; the first and the
     * extra last period cover the months of the first year.
     */
    static double db(double cost, double salvage, double life, int period, double month) {
        if (cost == 0.0)
            return 0.0;
        // E.g. cost 1000, salvage 100, life 5: 1 - 0.1^(1/5) rounds to 0.369, so a full first year
        // gives 369 and the second (1000 - 369) * 0.369 = 232.84.
        double rate = Math.round((1.0 - Math.pow(salvage / cost, 1.0 / life)) * 1000.0) / 1000.0;
        double total = cost * rate * month / 12.0;
        double dep = total;
        for (int p = 2; p <= period; p++) {
            // Period life + 1 exists only for a short first year and takes the remaining 12 -
            // month months at the same rate.
            dep = p == (int) life + 1 ? (cost - total) * rate * (12.0 - month) / 12.0 : (cost - total) * rate;
            total += dep;
        }
        return dep;
    }

    /**
     * Declining balance depreciation between start and end, switching to straight line on the
     * remaining value once that gives more, unless noSwitch is set.
     */
    static double vdb(double cost, double salvage, double life, double start, double end, double factor, boolean noSwitch) {
        int periods = (int) Math.ceil(life);
        double book = cost;
        boolean straight = false;
        double total = 0.0;
        // Only periods that begin before end are computed, up to the ceiling of life; period i
        // spans i to i + 1.
        for (int i = 0; i < periods && i < end; i++) {
            double declining = Math.min(book * factor / life, Math.max(0.0, book - salvage));
            double dep;
            if (noSwitch)
                dep = declining;
            else {
                // The straight-line share spreads the remaining depreciable value over the periods
                // left, and once it exceeds the declining amount the switch stays on.
                double line = (book - salvage) / (life - i);
                if (!straight && line > declining)
                    straight = true;
                dep = straight ? Math.max(0.0, line) : declining;
            }
            // overlap weights each period by its part inside start to end: start 0.5 and end 1
            // count half of period 0.
            double overlap = Math.min(end, i + 1) - Math.max(start, i);
            if (overlap > 0)
                total += dep * Math.min(1.0, overlap);
            book -= dep;
        }
        return total;
    }
}
