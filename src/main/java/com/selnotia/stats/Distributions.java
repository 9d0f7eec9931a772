/*
 * Static functions for the F and t distributions. The cumulative forms pass the work to
 * StatFunction, and the densities are computed in logarithms. fInverse finds its result by
 * bisection over fCumulative, while tInverse uses StatFunction.tQuantile.
 */
package com.selnotia.stats;

import com.selnotia.formula.StatFunction;

/**
 * F and Student's t distributions for the worksheet functions F.DIST, F.INV, T.DIST and T.INV:
 * densities, left-tailed cumulative probabilities and their inverses. Arguments outside the
 * domain give NaN.
 */
public final class Distributions {

    /** P(F <= x) for an F distribution with d1 and d2 degrees of freedom. */
    public static double fCumulative(double x, int d1, int d2) {
        if (d1 < 1 || d2 < 1 || x < 0)
            return Double.NaN;
        if (x == 0)
            return 0.0;
        // Maps x to the beta argument: with d1 = d2 = 2 and x = 1 this is 2 / 4 = 0.5.
        return StatFunction.betaCdf(d1 / 2.0, d2 / 2.0, d1 * x / (d1 * x + d2));
    }

    /** Density of the F distribution at x. */
    public static double fDensity(double x, int d1, int d2) {
        if (d1 < 1 || d2 < 1 || x < 0)
            return Double.NaN;
        if (x == 0)
            return d1 == 2 ? 1.0 : d1 < 2 ? Double.NaN : 0.0;
        double a = d1 / 2.0;
        double b = d2 / 2.0;
        // Working with log gamma keeps large degrees of freedom from overflowing before the final
        // exp.
        double logBeta = StatFunction.logGamma(a) + StatFunction.logGamma(b) - StatFunction.logGamma(a + b);
        return Math.exp(a * Math.log(d1) + b * Math.log(d2) + (a - 1) * Math.log(x) - (a + b) * Math.log(d2 + d1 * x) - logBeta);
    }

    /** The x with P(F <= x) = p. */
    public static double fInverse(double p, int d1, int d2) {
        // p = 1 is refused, since its quantile is infinite.
        if (d1 < 1 || d2 < 1 || p < 0 || p >= 1)
            return Double.NaN;
        if (p == 0)
            return 0.0;
        double hi = 1.0;
        // Doubles the upper bound until it holds p; the cap stops the loop when the probability
        // never reaches p.
        while (fCumulative(hi, d1, d2) < p && hi < 1e300)
            hi *= 2.0;
        double lo = 0.0;
        // Bisection stops after 200 halvings or once the interval is within 1e-15 of hi. Example:
        // d1 = d2 = 2 gives P = x / (1 + x), so p = 0.5 finds hi = 1 at once and the interval
        // closes towards 1.
        for (int i = 0; i < 200 && hi - lo > 1e-15 * hi; i++) {
            double mid = 0.5 * (lo + hi);
            if (fCumulative(mid, d1, d2) < p)
                lo = mid;
            else
                hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    /** P(T <= x) for Student's t distribution with df degrees of freedom. */
    public static double tCumulative(double x, int df) {
        if (df < 1)
            return Double.NaN;
        return StatFunction.tCdf(df, x);
    }

    /** Density of Student's t distribution at x. */
    public static double tDensity(double x, int df) {
        if (df < 1)
            return Double.NaN;
        double v = df;
        // Log of the normalizing factor Γ((v+1)/2) / (Γ(v/2) √(vπ)).
        double logC = StatFunction.logGamma((v + 1) / 2) - StatFunction.logGamma(v / 2) - 0.5 * Math.log(v * Math.PI);
        return Math.exp(logC - (v + 1) / 2 * Math.log(1 + x * x / v));
    }

    /** The x with P(T <= x) = p. */
    public static double tInverse(double p, int df) {
        // Both ends are refused, as their quantiles are infinite.
        if (df < 1 || p <= 0 || p >= 1)
            return Double.NaN;
        return StatFunction.tQuantile(df, p);
    }
}
