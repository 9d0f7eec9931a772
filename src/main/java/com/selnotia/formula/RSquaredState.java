/*
 * Turns the paired sums into r squared: nSxy squared divided by nSxx times nSyy.
 */
package com.selnotia.formula;

/**
 * Square of the Pearson correlation of known y (first) and known x (RSQ).
 */
class RSquaredState extends PairedSample {

    @Override
    void write(Operand result) {
        double d = nSxx() * nSyy();
        // Fewer than two pairs, or no spread in x or in y, gives the divide-by-zero error.
        if (count < 2 || d == 0.0)
            result.setError(FunctionPack.ERR_DIV0);
        else
            result.setNumber(nSxy() * nSxy() / d);
    }
}
