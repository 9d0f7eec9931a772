/*
 * Stores every number fed through addSample in a growable Values list, which reset empties by
 * zeroing its size. Subclasses compute their statistic from the whole list once evaluateArg has
 * gathered the arguments.
 */
package com.selnotia.formula;

/**
 * Sample function that keeps the numbers it is given, for statistics that need them all.
 */
abstract class ValueSample extends SampleFunction {

    final FurtherFunction.Values values = new FurtherFunction.Values();

    @Override
    void reset() {
        values.size = 0;
    }

    @Override
    void addSample(double sample) {
        values.add(sample);
    }

    /**
     * Gathers the numbers of argCount arguments from offset and writes the statistic into
     * operands[offset].
     */
    void evaluate(Evaluator evaluator, Operand[] operands, int offset, int argCount) {
        // The actual gathering is done by the evaluator, which calls back into this sample.
        evaluator.evaluateArg(this, argCount, offset);
    }

    double mean() {
        return values.sum() / values.size;
    }
}
