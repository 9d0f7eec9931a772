/*
 * Evaluates the math and trigonometry worksheet functions. The no-argument constructor makes one
 * instance per function and gives each the position of its id as opcode; evaluate switches on that
 * opcode. PI and RAND take no arguments, the two-argument functions go to binary and DECIMAL goes
 * to decimal. Every other function first has its first argument converted by numbers before the
 * second switch. A NaN from optNumber means an optional argument could not be read, and that case
 * stops without writing a value.
 */
package com.selnotia.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Mathematical and trigonometric worksheet functions, dispatched by opcode.
 */
class ExtraFunction extends FunctionPack {

    /**
     * Magnitude, 2^27, at or above which COT, SEC and CSC answer #NUM! instead of computing.
     */
    private static final double TRIG_LIMIT = 134217728.0;

    ExtraFunction() {
        // The position in this array becomes the opcode, so the order must match the case numbers
        // in evaluate and binary: ABS at 0, PI at 31, DECIMAL at 47.
        short[] ids = { eAbs, eACos, eACosH, eASin, eASinH, eATan, eATanH, eCos, eCosH, eExp,
                eLn, eLog10, eSin, eSinH, eSqrt, eTan, eTanH, eInt, eSign, eEven,
                eOdd, eFact, eAtan2, eCeiling, eFloor, eMod, eRound, eRoundDown, eRoundUp, eTrunc,
                eLog, ePi, eRand, COT, COTH, ACOT, ACOTH, SEC, SECH, CSC,
                CSCH, FLOORMATH, FLOORPRECISE, CEILINGMATH, CEILINGRPRECISE, ISOCEILING, BASE, DECIMAL };
        for (int i = 0; i < ids.length; i++)
            new ExtraFunction(ids[i], (byte) i).writeFlags = 4128;
    }

    ExtraFunction(short funcNum, byte opcode) {
        super(funcNum, opcode);
    }

    @Override
    public void evaluate(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        switch (opcode) {
            case 31: // PI
                res.setNumber(Math.PI);
                return;
            case 32: // RAND
                res.setNumber(Math.random());
                return;
            case 22: // ATAN2
            case 23: // CEILING
            case 24: // FLOOR
            case 25: // MOD
            case 26: // ROUND
            case 27: // ROUNDDOWN
            case 28: // ROUNDUP
                // When numbers returns false, nothing more is written here.
                if (numbers(ev, args, pos, 2))
                    binary(res, res.value, args[pos + 1].value);
                return;
            case 47: // DECIMAL
                decimal(ev, args, pos);
                return;
            default:
                break;
        }
        // Only the first argument is converted here. TRUNC, LOG, the .MATH and .PRECISE functions
        // and BASE fetch their further arguments with optNumber or inside base.
        if (!numbers(ev, args, pos, 1))
            return;
        double x = res.value;
        switch (opcode) {
            case 0: // ABS
                res.setNumber(Math.abs(x));
                break;
            case 1: // ACOS
                if (x < -1.0 || x > 1.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(Math.acos(x));
                break;
            case 2: // ACOSH
                if (x < 1.0)
                    res.setError(ERR_NUM);
                else
                    result(res, Math.log(x + Math.sqrt(x * x - 1.0)));
                break;
            case 3: // ASIN
                if (x < -1.0 || x > 1.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(Math.asin(x));
                break;
            case 4: // ASINH
                // The negative branch uses asinh(-x) = -asinh(x), so the sum inside log never
                // loses digits by cancellation.
                result(res, x < 0 ? -Math.log(-x + Math.sqrt(x * x + 1.0)) : Math.log(x + Math.sqrt(x * x + 1.0)));
                break;
            case 5: // ATAN
                res.setNumber(Math.atan(x));
                break;
            case 6: // ATANH
                // ATANH is ½ ln((1+x)/(1-x)); at ±1 the quotient is zero or infinite, so both ends
                // are excluded.
                if (x <= -1.0 || x >= 1.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(0.5 * Math.log((1.0 + x) / (1.0 - x)));
                break;
            case 7: // COS
                res.setNumber(Math.cos(x));
                break;
            case 8: // COSH
                result(res, Math.cosh(x));
                break;
            case 9: // EXP
                result(res, Math.exp(x));
                break;
            case 10: // LN
                if (x <= 0.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(Math.log(x));
                break;
            case 11: // LOG10
                if (x <= 0.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(Math.log10(x));
                break;
            case 12: // SIN
                res.setNumber(Math.sin(x));
                break;
            case 13: // SINH
                result(res, Math.sinh(x));
                break;
            case 14: // SQRT
                if (x < 0.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(Math.sqrt(x));
                break;
            case 15: // TAN
                res.setNumber(Math.tan(x));
                break;
            case 16: // TANH
                res.setNumber(Math.tanh(x));
                break;
            case 17: // INT
                res.setNumber(Math.floor(x));
                break;
            case 18: // SIGN
                res.setNumber(Math.signum(x));
                break;
            case 19: { // EVEN: away from zero to the next even integer
                // Example: -3.2 gives |x|/2 = 1.6, ceiling 2, times 2 is 4, and the sign is put
                // back for -4; 2 stays 2.
                double v = Math.ceil(Math.abs(x) / 2.0) * 2.0;
                res.setNumber(x < 0 ? -v : v);
                break;
            }
            case 20: { // ODD: away from zero to the next odd integer, 0 gives 1
                // Example: 2 rounds to 2, which is even, so 3; -2.5 rounds up to 3, which is odd,
                // giving -3.
                double v = Math.ceil(Math.abs(x));
                if (v % 2.0 == 0.0)
                    v += 1.0;
                res.setNumber(x < 0 ? -v : v);
                break;
            }
            case 21: // FACT
                // 170 is the largest n whose factorial fits a double (about 7.3e306); fractions
                // are cut, so 5.9 gives 5! = 120.
                if (x < 0.0 || x > 170.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(factorial((int) Math.floor(x)));
                break;
            case 29: // TRUNC
                // x is reused for the digit count from the second argument, with 0.0 passed as its
                // default; on NaN, res is left as it stands.
                if (!Double.isNaN(x = optNumber(ev, args, pos, argCount, 1, 0.0)))
                    res.setNumber(round(res.value, (int) x, RoundingMode.DOWN));
                break;
            case 30: { // LOG
                // Example: LOG(8, 2) is ln 8 / ln 2 = 3; base 1 would divide by ln 1 = 0, hence
                // #DIV/0!.
                double base = optNumber(ev, args, pos, argCount, 1, 10.0);
                if (Double.isNaN(base))
                    break;
                if (x <= 0.0 || base <= 0.0)
                    res.setError(ERR_NUM);
                else if (base == 1.0)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(Math.log(x) / Math.log(base));
                break;
            }
            case 33: // COT
                // The size limit is tested before zero, and cot 0 would divide by tan 0.
                if (Math.abs(x) >= TRIG_LIMIT)
                    res.setError(ERR_NUM);
                else if (x == 0.0)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(1.0 / Math.tan(x));
                break;
            case 34: // COTH
                if (x == 0.0)
                    res.setError(ERR_DIV0);
                else
                    result(res, 1.0 / Math.tanh(x));
                break;
            case 35: // ACOT
                // Gives values in (0, π), so a negative x yields an angle beyond π/2.
                res.setNumber(Math.PI / 2.0 - Math.atan(x));
                break;
            case 36: // ACOTH
                if (Math.abs(x) <= 1.0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(0.5 * Math.log((x + 1.0) / (x - 1.0)));
                break;
            case 37: // SEC
                if (Math.abs(x) >= TRIG_LIMIT)
                    res.setError(ERR_NUM);
                else
                    result(res, 1.0 / Math.cos(x));
                break;
            case 38: // SECH
                res.setNumber(1.0 / Math.cosh(x));
                break;
            case 39: // CSC
                if (Math.abs(x) >= TRIG_LIMIT)
                    res.setError(ERR_NUM);
                else if (x == 0.0)
                    res.setError(ERR_DIV0);
                else
                    result(res, 1.0 / Math.sin(x));
                break;
            case 40: // CSCH
                if (x == 0.0)
                    res.setError(ERR_DIV0);
                else
                    result(res, 1.0 / Math.sinh(x));
                break;
            case 41: // FLOOR.MATH
            case 43: { // CEILING.MATH
                // The mode is read only when the significance was read; a NaN in either ends the
                // case.
                double sig = optNumber(ev, args, pos, argCount, 1, 1.0);
                double mode = Double.isNaN(sig) ? sig : optNumber(ev, args, pos, argCount, 2, 0.0);
                if (Double.isNaN(mode))
                    break;
                sig = Math.abs(sig);
                if (sig == 0.0) {
                    res.setNumber(0.0);
                    break;
                }
                boolean up = opcode == 43;
                // a non-zero mode moves negative numbers the other way: toward zero for
                // FLOOR.MATH and away from zero for CEILING.MATH
                if (x < 0 && mode != 0.0)
                    up = !up;
                // Example with x = -5.5 and significance 2: FLOOR.MATH gives floor(-2.75) × 2 = -6
                // with mode 0, and ceil(-2.75) × 2 = -4 with any other mode.
                res.setNumber(up ? ceilMultiple(x, sig) : floorMultiple(x, sig));
                break;
            }
            case 42: // FLOOR.PRECISE
            case 44: // CEILING.PRECISE
            case 45: { // ISO.CEILING
                double sig = optNumber(ev, args, pos, argCount, 1, 1.0);
                if (Double.isNaN(sig))
                    break;
                // Only the size of the significance counts. Example: FLOOR.PRECISE(-5.5, -2) gives
                // -6, and CEILING.PRECISE and ISO.CEILING give -4.
                sig = Math.abs(sig);
                if (sig == 0.0)
                    res.setNumber(0.0);
                else
                    res.setNumber(opcode == 42 ? floorMultiple(x, sig) : ceilMultiple(x, sig));
                break;
            }
            case 46: // BASE
                // The number was already converted by numbers above; base converts the radix
                // itself.
                base(ev, args, pos, argCount);
                break;
            default:
                break;
        }
    }

    private void binary(Operand res, double x, double y) {
        switch (opcode) {
            case 22: // ATAN2(x, y)
                // Math.atan2 takes the vertical part first, so the second worksheet argument is
                // passed first; both zero has no angle.
                if (x == 0.0 && y == 0.0)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(Math.atan2(y, x));
                break;
            case 23: // CEILING
                // Example: CEILING(-2.5, 2) is ceil(-1.25) × 2 = -2, and CEILING(-2.5, -2) is
                // ceil(1.25) × -2 = -4.
                if (y == 0.0)
                    res.setNumber(0.0);
                else if (x > 0 && y < 0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(ceilMultiple(x, y));
                break;
            case 24: // FLOOR
                // Unlike CEILING, a zero step gives #DIV/0! for every number except 0.
                if (y == 0.0) {
                    if (x == 0.0)
                        res.setNumber(0.0);
                    else
                        res.setError(ERR_DIV0);
                } else if (x > 0 && y < 0)
                    res.setError(ERR_NUM);
                else
                    res.setNumber(floorMultiple(x, y));
                break;
            case 25: // MOD: the result takes the sign of the divisor
                if (y == 0.0)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(mod(x, y));
                break;
            case 26:
                // The digit count is cut toward zero by the cast, so 1.9 digits means 1.
                res.setNumber(round(x, (int) y, RoundingMode.HALF_UP));
                break;
            case 27:
                res.setNumber(round(x, (int) y, RoundingMode.DOWN));
                break;
            case 28:
                res.setNumber(round(x, (int) y, RoundingMode.UP));
                break;
            default:
                break;
        }
    }

    /**
     * BASE(number, radix[, min_length]): the number, 0 to 2^53, written in radix 2 to 36 with
     * upper-case digits, padded with zeros to min_length.
     */
    private static void base(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        // Only the radix is converted here, and on failure its error becomes the result.
        if (!numbers(ev, args, pos + 1, 1)) {
            res.setError(args[pos + 1].getError());
            return;
        }
        double number = Math.floor(res.value);
        int radix = (int) args[pos + 1].value;
        double min = optNumber(ev, args, pos, argCount, 2, 0.0);
        if (Double.isNaN(min))
            return;
        if (number < 0 || number > 9007199254740992.0 || radix < 2 || radix > 36 || min < 0 || min > 255) {
            res.setError(ERR_NUM);
            return;
        }
        // Example: BASE(255, 16, 4) builds "ff", upper-cases it to "FF" and pads it to "00FF".
        StringBuilder sb = new StringBuilder(Long.toString((long) number, radix).toUpperCase());
        while (sb.length() < (int) min)
            sb.insert(0, '0');
        setString(res, sb.toString());
    }

    /**
     * DECIMAL(text, radix): text read as a number in radix 2 to 36, letters in either case.
     */
    private static void decimal(Evaluator ev, Operand[] args, int pos) {
        Operand res = args[pos];
        String s = text(ev, args, pos, 0);
        // A null text ends here without touching res; a failed radix argument passes its error to
        // the result.
        if (s == null || !numbers(ev, args, pos + 1, 1)) {
            if (s != null)
                res.setError(args[pos + 1].getError());
            return;
        }
        int radix = (int) args[pos + 1].value;
        if (radix < 2 || radix > 36 || s.length() > 255) {
            res.setError(ERR_NUM);
            return;
        }
        double value = 0.0;
        for (int i = 0; i < s.length(); i++) {
            // Character.digit returns -1 for a character that is no digit of this radix. Example:
            // "1F" in radix 16 is 1 × 16 + 15 = 31.
            int d = Character.digit(s.charAt(i), radix);
            if (d < 0) {
                res.setError(ERR_NUM);
                return;
            }
            value = value * radix + d;
        }
        result(res, value);
    }

    static double factorial(int n) {
        double f = 1.0;
        for (int i = 2; i <= n; i++)
            f *= i;
        return f;
    }

    static double mod(double x, double y) {
        // Uses floor rather than Java's %, whose result takes the sign of the dividend.
        double m = x - y * Math.floor(x / y);
        // a remainder equal to the divisor is a rounding artefact of the division
        return Math.abs(m - y) < Math.abs(y) * 1e-15 ? 0.0 : m;
    }

    /**
     * x rounded at digits decimal places (negative for tens, hundreds ...). The decimal text of x
     * is rounded, so 1.005 rounds to 1.01 as written.
     */
    static double round(double x, int digits, RoundingMode mode) {
        // BigDecimal cannot parse the text of NaN or an infinity, so those are returned unchanged.
        if (Double.isNaN(x) || Double.isInfinite(x))
            return x;
        if (digits > 15)
            digits = 15;
        // A scale below -308 lies beyond the largest double, so the result is 0 without building a
        // BigDecimal.
        if (digits < -308)
            return 0.0;
        // Example: round(1234.5, -2, HALF_UP) sets scale -2, giving 1.2E+3, that is 1200.
        return new BigDecimal(Double.toString(x)).setScale(digits, mode).doubleValue();
    }

    /**
     * Quotient x / step, taken as the nearest integer when within rounding noise of it.
     */
    private static double quotient(double x, double step) {
        double q = x / step;
        double r = Math.rint(q);
        // Example: 0.3 / 0.1 is 2.9999999999999996, within 1e-12 × 3 of 3. So 3 is used, and
        // FLOOR(0.3, 0.1) gives 0.3 rather than 0.2.
        return Math.abs(q - r) < 1e-12 * Math.max(1.0, Math.abs(q)) ? r : q;
    }

    static double ceilMultiple(double x, double step) {
        // The product goes through significant, so 3 × 0.1 = 0.30000000000000004 comes back as
        // 0.3.
        return significant(Math.ceil(quotient(x, step)) * step);
    }

    static double floorMultiple(double x, double step) {
        return significant(Math.floor(quotient(x, step)) * step);
    }

    /**
     * v rounded to the 15 significant digits a cell keeps.
     */
    static double significant(double v) {
        if (v == 0.0 || Double.isNaN(v) || Double.isInfinite(v))
            return v;
        // new BigDecimal(v) takes the exact binary value, which MathContext(15) rounds half-up to
        // 15 digits.
        return new BigDecimal(v).round(new java.math.MathContext(15)).doubleValue();
    }
}
