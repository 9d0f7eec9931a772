/*
 * Folds each sample, floored to an integer, into a running GCD or LCM chosen at construction;
 * reset must run before the samples, and writeHistogram then reports the result, or 0 when no
 * sample was accepted.
 */
package com.selnotia.formula;

/**
 * Greatest common divisor (GCD) or least common multiple (LCM) of the numbers, each truncated
 * to an integer; a negative number or one of 2^53 and above gives #NUM!.
 */
class IntegerAggregator extends SampleFunction {

    /**
     * True for GCD, false for LCM.
     */
    private final boolean divisor;
    private double result;
    private boolean any;

    IntegerAggregator(boolean divisor) {
        this.divisor = divisor;
    }

    @Override
    void reset() {
        // The start values are identities: gcd(0, n) is n, and the LCM of 1 and n is n.
        result = divisor ? 0.0 : 1.0;
        any = false;
    }

    @Override
    void addSample(double sample) {
        double n = Math.floor(sample);
        // Doubles hold every integer exactly only below 2^53; a sample out of range is skipped,
        // and only the first error is kept.
        if (n < 0 || n >= 9007199254740992.0) {
            if (error == 0)
                error = FunctionPack.ERR_NUM;
            return;
        }
        any = true;
        // For LCM, dividing by the gcd before multiplying keeps the intermediate small: 4 and 6
        // give 4 / 2 * 6 = 12, and any 0 makes the LCM 0.
        if (divisor)
            result = gcd(result, n);
        else
            result = result == 0.0 || n == 0.0 ? 0.0 : result / gcd(result, n) * n;
    }

    private static double gcd(double a, double b) {
        // Euclid's algorithm: gcd(12, 18) steps through (18, 12), (12, 6) and (6, 0), giving 6.
        while (b != 0.0) {
            double t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    @Override
    void writeHistogram(Operand operand) {
        operand.setNumber(any ? result : 0.0);
    }
}
