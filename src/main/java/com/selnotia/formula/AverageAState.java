/*
 * Averages the collected values, with logicals and text taken into the sample.
 */
package com.selnotia.formula;

/**
 * Mean with logicals and text in references counted (text as 0) (AVERAGEA).
 */
class AverageAState extends ValueSample {

    AverageAState() {
        includeLogical = true;
        includeText = true;
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        if (n < 1) {
            // With no values, the result is #DIV/0!, because there is nothing to divide by.
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        operand.setNumber(mean());
    }
}
