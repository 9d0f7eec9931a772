/*
 * Keeps a running count, sum and sum of squares from addSample and derives the variance as
 * (sumSquares - sum² / count) / n, where n is count - 1 for a sample. The flags choose sample or
 * population, and variance or its root.
 */
package com.selnotia.formula;

/**
 * Count, sum and sum of squares of the numbers of an argument; the result is their variance
 * (or standard deviation), of a sample or of the whole population.
 */
class SummaryState extends SampleFunction {

    private final boolean sample;
    private final boolean variance;
    int count;
    double sum;
    double sumSquares;

    SummaryState(boolean sample, boolean variance) {
        this.sample = sample;
        this.variance = variance;
    }

    @Override
    void reset() {
        count = 0;
        sum = 0.0;
        sumSquares = 0.0;
    }

    @Override
    void addSample(double sample) {
        count++;
        sum += sample;
        sumSquares += sample * sample;
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = sample ? count - 1 : count;
        if (n < 1) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        // E.g. 2, 4, 6: 56 - 144 / 3 = 8, which gives 4 as a sample variance and 2 as its
        // deviation.
        double v = Math.max(0.0, (sumSquares - sum * sum / count) / n);
        operand.setNumber(variance ? v : Math.sqrt(v));
    }
}
