/*
 * Computes SKEW from the collected values: it takes the mean and the sample standard deviation,
 * then multiplies the sum of cubed z-scores by n / ((n-1)(n-2)).
 */
package com.selnotia.formula;

/**
 * Sample skewness of the numbers (SKEW); needs three values and some spread.
 */
class SkewState extends ValueSample {

    /** Number of values of the last evaluation. */
    int count;

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        count = n;
        if (n < 3) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        double mean = mean();
        double sd = Math.sqrt(values.devSq() / (n - 1));
        if (sd == 0.0) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        double sum3 = 0.0;
        for (int i = 0; i < n; i++) {
            double z = (values.data[i] - mean) / sd;
            sum3 += z * z * z;
        }
        // E.g. 1, 2, 6: mean 3, sd sqrt(14 / 2) = 2.6458, the cubes sum to about 0.972, and times
        // 3 / 2 that gives about 1.458.
        operand.setNumber((double) n / ((double) (n - 1) * (n - 2)) * sum3);
    }
}
