/*
 * Divides nSxy by nSyy from the paired sums, giving ERR_DIV0 when there are no pairs or nSyy is
 * zero.
 */
package com.selnotia.formula;

/**
 * Slope of the least-squares line through known y (first) against known x (SLOPE).
 */
class SlopeState extends PairedSample {

    @Override
    void write(Operand result) {
        if (count < 1 || nSyy() == 0.0)
            result.setError(FunctionPack.ERR_DIV0);
        else
            result.setNumber(nSxy() / nSyy());
    }
}
