/*
 * Gives DEVSQ of the collected sample: #NUM! when it holds no number, otherwise the values' sum of
 * squared deviations from their mean.
 */
package com.selnotia.formula;

/**
 * Sum of squared deviations from the mean of the numbers (DEVSQ).
 */
class DevSqState extends ValueSample {

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        if (n < 1) {
            operand.setError(FunctionPack.ERR_NUM);
            return;
        }
        operand.setNumber(values.devSq());
    }
}
