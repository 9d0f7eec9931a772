/*
 * Returns (sumX - slope * sumY) / count with slope nSxy() / nSyy(); no points, or nSyy() of 0,
 * gives #DIV/0!.
 */
package com.selnotia.formula;

/**
 * Intercept of the least-squares line through known y (first) against known x (INTERCEPT).
 */
class InterceptState extends PairedSample {

    @Override
    void write(Operand result) {
        if (count < 1 || nSyy() == 0.0)
            result.setError(FunctionPack.ERR_DIV0);
        else
            result.setNumber((sumX - nSxy() / nSyy() * sumY) / count);
    }
}
