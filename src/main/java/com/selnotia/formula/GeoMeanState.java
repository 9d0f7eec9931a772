/*
 * Turns the collected values into their geometric mean through a sum of logarithms, so no large
 * product is ever formed; empty input or any value of 0 or less gives #NUM!.
 */
package com.selnotia.formula;

/**
 * Geometric mean of the numbers (GEOMEAN); any number not above 0 gives #NUM!.
 */
class GeoMeanState extends ValueSample {

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        if (n < 1) {
            operand.setError(FunctionPack.ERR_NUM);
            return;
        }
        double logSum = 0.0;
        for (int i = 0; i < n; i++) {
            if (values.data[i] <= 0.0) {
                operand.setError(FunctionPack.ERR_NUM);
                return;
            }
            logSum += Math.log(values.data[i]);
        }
        // Example: 2 and 8 give logSum ln 16, which halved is ln 4, so the result is 4.
        operand.setNumber(Math.exp(logSum / n));
    }
}
