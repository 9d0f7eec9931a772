/*
 * Computes the sum of squared deviations divided by n over the gathered numbers, with logical and
 * text values included.
 */
package com.selnotia.formula;

/**
 * Population variance with logicals and text counted (VARPA).
 */
class VarPAState extends ValueSample {

    VarPAState() {
        includeLogical = true;
        includeText = true;
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        // With no values the divisor would be 0, so the division error is set instead.
        if (n < 1) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        operand.setNumber(values.devSq() / n);
    }
}
