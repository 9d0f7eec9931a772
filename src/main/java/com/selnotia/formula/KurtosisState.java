/*
 * Computes sample excess kurtosis from each value's deviation standardised by the sample standard
 * deviation, then applies the bias-correcting factors in n.
 */
package com.selnotia.formula;

/**
 * Sample excess kurtosis of the numbers (KURT); needs four values and some spread.
 */
class KurtosisState extends ValueSample {

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        // The factors divide by n - 3, so at least four values are needed.
        if (n < 4) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        double mean = mean();
        double s2 = values.devSq() / (n - 1);
        // Equal values leave no spread to standardise by.
        if (s2 == 0.0) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        double sum4 = 0.0;
        for (int i = 0; i < n; i++) {
            double z = (values.data[i] - mean) / Math.sqrt(s2);
            sum4 += z * z * z * z;
        }
        // The casts keep the products of counts in double arithmetic rather than int.
        operand.setNumber((double) n * (n + 1) / ((double) (n - 1) * (n - 2) * (n - 3)) * sum4
                - 3.0 * (n - 1) * (n - 1) / ((double) (n - 2) * (n - 3)));
    }
}
