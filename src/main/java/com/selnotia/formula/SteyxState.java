/*
 * Works from the paired sums: the residual nSxx - nSxy² / nSyy is divided by count, then by count
 * - 2 under the root. The max keeps a slightly negative residual from rounding at 0.
 */
package com.selnotia.formula;

/**
 * Standard error of the y (first) predicted by the least-squares line on x (STEYX).
 */
class SteyxState extends PairedSample {

    @Override
    void write(Operand result) {
        if (count < 3 || nSyy() == 0.0) {
            result.setError(FunctionPack.ERR_DIV0);
            return;
        }
        double residual = (nSxx() - nSxy() * nSxy() / nSyy()) / count;
        result.setNumber(Math.sqrt(Math.max(0.0, residual) / (count - 2)));
    }
}
