/*
 * Gathers running sums of the sample numbers and turns them into a one-tailed z-test probability.
 * reset clears the counters, addSample is called for each number, and writeHistogram writes the
 * result or an error into the operand.
 */
package com.selnotia.formula;

/**
 * One-tailed z-test of the numbers of an argument against xArg (ZTEST): the probability that
 * the sample mean is that far above xArg, with the standard deviation yArg when hasY is set
 * and the sample's own otherwise.
 */
class ArgState extends SampleFunction {

    BuiltinFunc func;
    boolean hasY;
    double xArg;
    double yArg;
    private int count;
    private double sum;
    private double sumSquares;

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
        if (count == 0) {
            operand.setError(FunctionPack.ERR_NA);
            return;
        }
        // Uses the given sigma when hasY is set. Otherwise it uses the sample standard deviation
        // from the running sums, with Math.max keeping rounding from making the variance negative.
        // One sample without yArg gives 0, and so #DIV/0!.
        double sigma = hasY ? yArg : count > 1 ? Math.sqrt(Math.max(0.0, (sumSquares - sum * sum / count) / (count - 1))) : 0.0;
        if (sigma == 0.0) {
            operand.setError(FunctionPack.ERR_DIV0);
            return;
        }
        // Example: samples 1, 2 and 3 with xArg 1 give sum 6 and sumSquares 14, so the variance is
        // (14 - 12) / 2 = 1. Then z = (2 - 1) / (1 / √3) ≈ 1.732, and the result is about 0.0416.
        double z = (sum / count - xArg) / (sigma / Math.sqrt(count));
        operand.setNumber(1.0 - StatFunction.normalCdf(z));
    }
}
