/*
 * Turns the collected values into their harmonic mean, the count divided by the sum of
 * reciprocals; empty input or any value of 0 or less gives #NUM!.
 */
package com.selnotia.formula;

/**
 * Harmonic mean of the numbers (HARMEAN); any number not above 0 gives #NUM!.
 */
class HarMeanState extends ValueSample {

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        if (n < 1) {
            operand.setError(FunctionPack.ERR_NUM);
            return;
        }
        double inverse = 0.0;
        for (int i = 0; i < n; i++) {
            if (values.data[i] <= 0.0) {
                operand.setError(FunctionPack.ERR_NUM);
                return;
            }
            inverse += 1.0 / values.data[i];
        }
        // Example: 1 and 4 give inverse 1.25, and 2 / 1.25 = 1.6.
        operand.setNumber(n / inverse);
    }
}
