/*
 * Starts from 0 + 0i and adds each real and imaginary part into the two-slot accumulator.
 */
package com.selnotia.formula;

/**
 * Sum of complex numbers (IMSUM).
 */
class SumAccumulator extends ComplexAccumulator {

    @Override
    double[] start() {
        return new double[] { 0.0, 0.0 };
    }

    @Override
    void combine(double[] acc, double re, double im) {
        acc[0] += re;
        acc[1] += im;
    }
}
