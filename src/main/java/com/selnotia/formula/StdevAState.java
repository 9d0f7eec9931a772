/*
 * The constructor turns on logicals and text, so TRUE adds 1 and text adds 0; the result is
 * sqrt(devSq / (n - 1)).
 */
package com.selnotia.formula;

/**
 * Sample standard deviation with logicals and text counted (STDEVA).
 */
class StdevAState extends ValueSample {

    StdevAState() {
        includeLogical = true;
        includeText = true;
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        if (n < 2) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        operand.setNumber(Math.sqrt(values.devSq() / (n - 1)));
    }
}
