/*
 * Multiplies the terms into a running complex product that starts from 1.
 */
package com.selnotia.formula;

/**
 * Product of complex numbers (IMPRODUCT).
 */
class ProductAccumulator extends ComplexAccumulator {

    @Override
    double[] start() {
        return new double[] { 1.0, 0.0 };
    }

    @Override
    void combine(double[] acc, double re, double im) {
        // r holds the new real part, because acc[0] is still needed to compute the imaginary part.
        double r = acc[0] * re - acc[1] * im;
        acc[1] = acc[0] * im + acc[1] * re;
        acc[0] = r;
    }
}
