/*
 * Computes the mean absolute deviation over the collected values.
 */
package com.selnotia.formula;

/**
 * Mean absolute deviation from the mean of the numbers (AVEDEV).
 */
class AveDevState extends ValueSample {

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        if (n < 1) {
            operand.setError(FunctionPack.ERR_NUM);
            return;
        }
        // Example: 1, 2 and 6 have mean 3 and deviations 2, 1 and 3, so the result is 6 / 3 = 2.
        double mean = mean();
        double s = 0.0;
        for (int i = 0; i < n; i++)
            s += Math.abs(values.data[i] - mean);
        operand.setNumber(s / n);
    }
}
