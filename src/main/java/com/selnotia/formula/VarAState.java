/*
 * Computes the sum of squared deviations divided by n - 1 over the gathered numbers, with logical
 * and text values included in the sample.
 */
package com.selnotia.formula;

/**
 * Sample variance with logicals and text counted (VARA).
 */
class VarAState extends ValueSample {

    VarAState() {
        includeLogical = true;
        includeText = true;
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        // With fewer than 2 values n - 1 would be 0 or less, so the division error is set instead.
        if (n < 2) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        operand.setNumber(values.devSq() / (n - 1));
    }
}
