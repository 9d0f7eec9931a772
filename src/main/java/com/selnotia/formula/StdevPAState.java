/*
 * Takes the same inputs as STDEVA but divides devSq by n, so a single value is enough.
 */
package com.selnotia.formula;

/**
 * Population standard deviation with logicals and text counted (STDEVPA).
 */
class StdevPAState extends ValueSample {

    StdevPAState() {
        includeLogical = true;
        includeText = true;
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        if (n < 1) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        operand.setNumber(Math.sqrt(values.devSq() / n));
    }
}
