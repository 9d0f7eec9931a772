/*
 * Solves for the rate r at which the sum of v[i] / (1 + r)^t[i] is zero, with t[i] in 365-day
 * years from the first usable date. solve first packs the numeric value and date pairs into
 * arrays, skipping a position when either cell is not a number. It then runs Newton steps with the
 * exact derivative and stores result only on convergence.
 */
package com.selnotia.formula;

import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

/**
 * Finds the annual rate at which cash flows on given dates have a net present value of 0
 * (XIRR), by Newton's method; the dates are day serials, the first date is the base.
 */
class XirrSolver {

    /** The rate found by the last successful solve. */
    double result;

    /**
     * Solves for the flows of values (read row by row) on the dates at the same positions,
     * starting from guess. False when the iteration does not settle within 100 steps.
     */
    boolean solve(CellGrid values, CellGrid dates, double guess) {
        int n = values.rows() * values.cols();
        double[] v = new double[n];
        double[] t = new double[n];
        int k = 0;
        double base = 0.0;
        for (int i = 0; i < n; i++) {
            ComplexCell a = values.cell(i / values.cols(), i % values.cols());
            // dates is read at the same flat position using its own column count.
            ComplexCell d = dates.cell(i / dates.cols(), i % dates.cols());
            if (!a.isNumber() || !d.isNumber())
                continue;
            if (k == 0)
                base = Math.floor(d.value);
            v[k] = a.value;
            t[k] = (Math.floor(d.value) - base) / 365.0;
            k++;
        }
        double r = guess;
        for (int step = 0; step < 100; step++) {
            // (1 + r)^t is not usable at r of -1 or below, so r is held just above -1.
            if (r <= -1.0)
                r = -0.999999999;
            double f = 0.0;
            double df = 0.0;
            for (int i = 0; i < k; i++) {
                double p = Math.pow(1.0 + r, t[i]);
                f += v[i] / p;
                // The derivative of v / (1 + r)^t is -t * v / (1 + r)^(t + 1).
                df -= t[i] * v[i] / (p * (1.0 + r));
            }
            // A zero or NaN slope ends the search. With no usable pairs, df stays 0 and solve
            // returns false on the first step.
            if (df == 0.0 || Double.isNaN(df))
                return false;
            double next = r - f / df;
            // A step smaller than 1e-10 counts as converged.
            if (Math.abs(next - r) < 1e-10) {
                result = next;
                return !Double.isNaN(next) && !Double.isInfinite(next);
            }
            r = next;
        }
        return false;
    }
}
