/*
 * Registers seventeen built-in functions on one class and evaluates them by opcode. The
 * registering constructor makes one instance per entry in ids, with the entry's index as its
 * opcode, so the case numbers in evaluate depend on that order: SUM is 0 and COUNTIF is 16.
 * evaluate sends COUNT, COUNTA, NPV, IRR, MIRR, SUMIF and COUNTIF to their own helpers. The other
 * opcodes first gather every number through collect into a Values list and then reduce it. Every
 * result, error or number, goes into args[pos].
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;
import java.util.Arrays;

/**
 * Aggregating worksheet functions (sums, counts, means, extremes, deviations), cash-flow
 * functions and the single-criterion SUMIF and COUNTIF, dispatched by opcode.
 */
class FurtherFunction extends FunctionPack {

    FurtherFunction() {
        short[] ids = { eSum, eCount, eCountA, eAverage, eMin, eMax, eProduct, eStDev, eStDevP, eVar,
                eVarP, eSumSq, eNPV, eIRR, eMIRR, eSumIf, eCountIf };
        // Each instance's opcode is its index in ids.
        for (int i = 0; i < ids.length; i++)
            new FurtherFunction(ids[i], (byte) i).writeFlags = 4128;
    }

    FurtherFunction(short funcNum, byte opcode) {
        super(funcNum, opcode);
    }

    /**
     * Growable list of doubles.
     */
    static final class Values {
        /**
         * The backing array starts at 16 slots and doubles when full; only the first size entries
         * are valid.
         */
        double[] data = new double[16];
        int size;

        void add(double v) {
            if (size == data.length)
                data = Arrays.copyOf(data, size * 2);
            data[size++] = v;
        }

        double sum() {
            double s = 0.0;
            for (int i = 0; i < size; i++)
                s += data[i];
            return s;
        }

        /**
         * Sum of squared deviations from the mean.
         */
        double devSq() {
            // An empty list would give a NaN mean, so the callers check the count first. Example:
            // 2, 4 and 6 have mean 4 and devSq 8.
            double mean = sum() / size;
            double s = 0.0;
            for (int i = 0; i < size; i++)
                s += (data[i] - mean) * (data[i] - mean);
            return s;
        }
    }

    /**
     * Gathers the numbers of arguments from to to - 1 as SUM reads them: a value written in the
     * call counts when it is a number, a logical or text that reads as a number (other text is
     * #VALUE!); references and arrays give only their numbers. Returns the first error met, or
     * 0.
     */
    static short collect(Evaluator ev, Operand[] args, int from, int to, Values out) {
        final short[] error = { 0 };
        // The loop ends at the first argument that hits an error.
        for (int i = from; i < to && error[0] == 0; i++) {
            Operand a = args[i];
            if (!a.isReference() && !a.isGrid())
                a.resolve(ev);
            walk(ev, a, (v, direct) -> {
                if (v.isError()) {
                    error[0] = v.getError();
                    return false;
                }
                // Numbers always count. Logicals, blanks and text count only when written in the
                // call, so SUM(A1:A2, "3", TRUE) with A1 = 1 and A2 = "2" gives 1 + 3 + 1 = 5.
                if (v.isNumber())
                    out.add(v.value);
                else if (direct) {
                    if (v.isBoolean())
                        out.add(v.value != 0.0 ? 1.0 : 0.0);
                    else if (v.isEmpty() || v.isBlank())
                        out.add(0.0);
                    else if (v.isText()) {
                        double d = AdditionalFunction.parseValue(str(v));
                        if (Double.isNaN(d)) {
                            error[0] = ERR_VALUE;
                            return false;
                        }
                        out.add(d);
                    }
                }
                return true;
            });
        }
        return error[0];
    }

    @Override
    public void evaluate(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        switch (opcode) {
            case 1: // COUNT
            case 2: // COUNTA
                res.setNumber(count(ev, args, pos, argCount, opcode == 2));
                return;
            case 12:
                npv(ev, args, pos, argCount);
                return;
            case 13:
                irr(ev, args, pos, argCount);
                return;
            case 14:
                mirr(ev, args, pos);
                return;
            case 15: // SUMIF
            case 16: // COUNTIF
                conditional(ev, args, pos, argCount, opcode == 15);
                return;
            default:
                break;
        }
        // The remaining opcodes all reduce the same gathered list; a gathering error is returned
        // before any reduction.
        Values v = new Values();
        short error = collect(ev, args, pos, pos + argCount, v);
        if (error != 0) {
            res.setError(error);
            return;
        }
        int n = v.size;
        switch (opcode) {
            case 0: // SUM
                res.setNumber(v.sum());
                break;
            case 3: // AVERAGE
                // An average over no numbers is #DIV/0!.
                if (n == 0)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(v.sum() / n);
                break;
            case 4: // MIN
            case 5: { // MAX
                // m starts at 0, so MIN or MAX with no numbers gives 0; otherwise the first value
                // seeds it. MIN(3, 1, 2) gives 1.
                double m = 0.0;
                for (int i = 0; i < n; i++)
                    if (i == 0 || (opcode == 4 ? v.data[i] < m : v.data[i] > m))
                        m = v.data[i];
                res.setNumber(m);
                break;
            }
            case 6: { // PRODUCT
                // PRODUCT of no numbers gives 0, not 1.
                double p = n == 0 ? 0.0 : 1.0;
                for (int i = 0; i < n; i++)
                    p *= v.data[i];
                result(res, p);
                break;
            }
            case 7: // STDEV
            case 9: // VAR
                // The sample forms need two values. For 2, 4 and 6, VAR is 8 / 2 = 4 and STDEV is
                // 2.
                if (n < 2)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(opcode == 7 ? Math.sqrt(v.devSq() / (n - 1)) : v.devSq() / (n - 1));
                break;
            case 8: // STDEVP
            case 10: // VARP
                // The population forms divide by n, so VARP of 2, 4 and 6 is 8 / 3.
                if (n < 1)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(opcode == 8 ? Math.sqrt(v.devSq() / n) : v.devSq() / n);
                break;
            case 11: { // SUMSQ
                double s = 0.0;
                for (int i = 0; i < n; i++)
                    s += v.data[i] * v.data[i];
                result(res, s);
                break;
            }
            default:
                break;
        }
    }

    /**
     * COUNT counts numbers (and, written in the call, logicals and text that reads as a
     * number); COUNTA counts every value that is not blank, errors included.
     */
    private static int count(Evaluator ev, Operand[] args, int pos, int argCount, boolean all) {
        final int[] n = { 0 };
        for (int i = 0; i < argCount; i++) {
            Operand a = args[pos + i];
            if (!a.isReference() && !a.isGrid())
                a.resolve(ev);
            walk(ev, a, (v, direct) -> {
                if (all) {
                    // Blank cells of references never reach the sink, so COUNTA counts every value
                    // except an empty one, but a value written in the call counts even when empty.
                    if (!v.isEmpty() || direct)
                        n[0]++;
                } else if (v.isNumber())
                    n[0]++;
                else if (direct && (v.isBoolean() || (v.isText() && !Double.isNaN(AdditionalFunction.parseValue(str(v))))))
                    n[0]++;
                return true;
            });
        }
        return n[0];
    }

    /**
     * NPV(rate, values...): values discounted from the end of the first period.
     */
    private static void npv(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        // The rate is args[pos] itself, so a conversion error is already in the result.
        if (!numbers(ev, args, pos, 1))
            return;
        double rate = res.value;
        Values v = new Values();
        short error = collect(ev, args, pos + 1, pos + argCount, v);
        if (error != 0) {
            res.setError(error);
            return;
        }
        // A rate of -1 makes 1 + rate zero. It is checked after gathering, so an error among the
        // values takes precedence.
        if (rate == -1.0) {
            res.setError(ERR_DIV0);
            return;
        }
        result(res, npv(rate, v.data, v.size));
    }

    /**
     * f grows to (1 + rate)^(i + 1), so the first value is already discounted once. Example: rate
     * 0.1 with 110 and 121 gives 100 + 100 = 200.
     */
    static double npv(double rate, double[] values, int n) {
        double s = 0.0;
        double f = 1.0;
        for (int i = 0; i < n; i++) {
            f *= 1.0 + rate;
            s += values[i] / f;
        }
        return s;
    }

    /**
     * Numbers of a reference or array argument only, as IRR and MIRR read them.
     */
    private static short cashFlows(Evaluator ev, Operand a, Values out) {
        // Only numbers are taken; text and logicals are skipped even when written in the call, and
        // the first error met is returned.
        if (a.isError())
            return a.getError();
        final short[] error = { 0 };
        walk(ev, a, (v, direct) -> {
            if (v.isError()) {
                error[0] = v.getError();
                return false;
            }
            if (v.isNumber())
                out.add(v.value);
            return true;
        });
        return error[0];
    }

    /**
     * IRR(values[, guess]): the rate that makes the net present value 0, by Newton's method;
     * #NUM! when the flows lack a sign change or the iteration does not settle.
     */
    private static void irr(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        Values v = new Values();
        // The cash flows are args[pos], which also receives the result.
        short error = cashFlows(ev, res, v);
        if (error != 0) {
            res.setError(error);
            return;
        }
        // The guess defaults to 0.1; NaN means the error is already in args[pos].
        double guess = optNumber(ev, args, pos, argCount, 1, 0.1);
        if (Double.isNaN(guess))
            return;
        result(res, irr(v.data, v.size, guess));
    }

    static double irr(double[] values, int n, double guess) {
        // Without both a positive and a negative flow there is no root.
        boolean positive = false;
        boolean negative = false;
        for (int i = 0; i < n; i++) {
            positive |= values[i] > 0;
            negative |= values[i] < 0;
        }
        if (!positive || !negative)
            return Double.NaN;
        double r = guess;
        // This runs at most 100 Newton steps on f(r), the sum of v_i / (1 + r)^i, with the first
        // flow not discounted, and its derivative df. Example: -100 and 110 from guess 0.1 give f
        // = 0, so the next step returns 0.1.
        for (int k = 0; k < 100; k++) {
            double f = 0.0;
            double df = 0.0;
            double base = 1.0 + r;
            // A base at or below 0 would make the powers meaningless, so the search gives up.
            if (base <= 0.0)
                return Double.NaN;
            for (int i = 0; i < n; i++) {
                double d = Math.pow(base, i);
                f += values[i] / d;
                df -= i * values[i] / (d * base);
            }
            if (df == 0.0)
                return Double.NaN;
            double next = r - f / df;
            // The method has converged once a step moves r by less than 1e-10.
            if (Math.abs(next - r) < 1e-10)
                return next;
            r = next;
        }
        // No convergence gives NaN, which result turns into #NUM!.
        return Double.NaN;
    }

    /**
     * MIRR(values, finance rate, reinvest rate): negative flows are discounted at the finance
     * rate, positive flows compounded at the reinvestment rate.
     */
    private static void mirr(Evaluator ev, Operand[] args, int pos) {
        Operand res = args[pos];
        Values v = new Values();
        short error = cashFlows(ev, res, v);
        if (error != 0) {
            res.setError(error);
            return;
        }
        // A failed rate conversion leaves its error in args[pos + 1], and from there it is copied
        // into the result.
        if (!numbers(ev, args, pos + 1, 2)) {
            res.setError(args[pos + 1].getError());
            return;
        }
        double finance = args[pos + 1].value;
        double reinvest = args[pos + 2].value;
        int n = v.size;
        double[] pos1 = new double[n];
        double[] neg = new double[n];
        boolean anyPos = false;
        boolean anyNeg = false;
        // Positive flows go to pos1 and the rest to neg; zeros sit in neg but do not count as
        // negative.
        for (int i = 0; i < n; i++) {
            if (v.data[i] > 0) {
                pos1[i] = v.data[i];
                anyPos = true;
            } else {
                neg[i] = v.data[i];
                anyNeg |= v.data[i] < 0;
            }
        }
        if (!anyPos || !anyNeg || n < 2) {
            res.setError(ERR_DIV0);
            return;
        }
        // npv discounts from the end of the first period; multiplying by (1 + rate)^n moves the
        // positives to the last period and the negatives back to time 0. Example: -100, 0 and 121
        // at 0.1 give (121 / 100)^(1/2) - 1 = 0.1.
        double fvPositive = npv(reinvest, pos1, n) * Math.pow(1.0 + reinvest, n);
        double pvNegative = npv(finance, neg, n) * (1.0 + finance);
        result(res, Math.pow(-fvPositive / pvNegative, 1.0 / (n - 1)) - 1.0);
    }

    /**
     * SUMIF(range, criterion[, sum range]) and COUNTIF(range, criterion). The sum range takes
     * the size of range from its own top left cell.
     */
    private static void conditional(Evaluator ev, Operand[] args, int pos, int argCount, boolean sum) {
        Operand res = args[pos];
        // The range is args[pos], so a range that holds an error already has that error as the
        // result.
        Operand range = res;
        Operand crit = args[pos + 1];
        if (range.isError())
            return;
        // The criterion is reduced to a single value before the matcher reads it.
        crit.resolve(ev);
        if (!range.isReference() && !range.isGrid()) {
            res.setError(ERR_VALUE);
            return;
        }
        // A separate sum range applies only to SUMIF given a third argument.
        Operand target = sum && argCount > 2 ? args[pos + 2] : range;
        if (target.isError()) {
            res.setError(target.getError());
            return;
        }
        if (!target.isReference() && !target.isGrid()) {
            res.setError(ERR_VALUE);
            return;
        }
        CriteriaMatcher matcher = new CriteriaMatcher();
        matcher.setCriteria(crit);
        // The sum range is read at the same offsets as range, so its own size is ignored and its
        // top left cell anchors it.
        int fullRows = rowCount(range);
        int fullCols = colCount(range);
        int rows = fullRows;
        int cols = fullCols;
        // cells past the used part of a sheet are blank; they are counted without being read
        if (range.isReference() && range.sheet != null && (target == range || !matcher.matches(null))) {
            // Math.max keeps a range starting below the used part at 0 rows or columns.
            rows = Math.min(rows, Math.max(0, range.sheet.getLastRow() - range.getFirstRow() + 1));
            cols = Math.min(cols, Math.max(0, range.sheet.getLastCol() - range.getFirstCol() + 1));
        }
        double total = 0.0;
        long count = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                ComplexCell cell = cellAt(range, r, c);
                // cellAt gives null for a blank cell, so the criterion sees blanks as null.
                if (!matcher.matches(cell))
                    continue;
                count++;
                if (sum) {
                    ComplexCell v = cellAt(target, r, c);
                    // Blank and text cells of the sum range add nothing; an error there becomes
                    // the result immediately.
                    if (v == null)
                        continue;
                    if (v.isError()) {
                        res.setError(v.getError());
                        return;
                    }
                    if (v.isNumber())
                        total += v.value;
                }
            }
        }
        // When blanks match, every clipped-away cell counts. Example: a 10-row range with 3 used
        // rows adds 10 - 3 = 7.
        if (!sum && matcher.matches(null))
            count += (long) fullRows * fullCols - (long) rows * cols;
        res.setNumber(sum ? total : count);
    }
}
