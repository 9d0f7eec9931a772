/*
 * Writes (sumXY - sumX * sumY / count) / count from the sums PairedSample keeps, or the division
 * error when count is 0.
 */
package com.selnotia.formula;

/**
 * Population covariance of the two arguments (COVAR); COVARIANCE.S scales it by n / (n - 1).
 */
class VarianceState extends PairedSample {

    @Override
    void write(Operand result) {
        if (count < 1)
            result.setError(FunctionPack.ERR_DIV0);
        else
            result.setNumber((sumXY - sumX * sumY / count) / count);
    }
}
