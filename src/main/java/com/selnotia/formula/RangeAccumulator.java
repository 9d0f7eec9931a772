/*
 * Adapts SampleFunction's hooks: each sample goes to accumulate, and the final writeHistogram call
 * goes to observe.
 */
package com.selnotia.formula;

/**
 * Sample function that takes each number of the arguments through accumulate(double) and, once
 * all are in, shows the result operand to observe.
 */
abstract class RangeAccumulator extends SampleFunction {

    /**
     * Takes one number of the arguments.
     */
    abstract void accumulate(double v);

    /**
     * Sees the result operand after the last number, unless an error among the values was put
     * into it.
     */
    abstract void observe(Operand arg);

    @Override
    void addSample(double sample) {
        // Passes each sample on unchanged.
        accumulate(sample);
    }

    @Override
    void writeHistogram(Operand operand) {
        // The result step is named writeHistogram in SampleFunction; here it only forwards to
        // observe.
        observe(operand);
    }
}
