/*
 * Returns nSxy() / sqrt(nSxx() * nSyy()); fewer than two pairs, or no spread in either argument,
 * gives #DIV/0!.
 */
package com.selnotia.formula;

/**
 * Pearson correlation of the two arguments (CORREL, PEARSON).
 */
class MomentState extends PairedSample {

    @Override
    void write(Operand result) {
        double d = Math.sqrt(nSxx() * nSyy());
        if (count < 2 || d == 0.0)
            result.setError(FunctionPack.ERR_DIV0);
        else
            result.setNumber(nSxy() / d);
    }
}
