/*
 * Answers LARGE: evaluate reads k from the second operand, rounded up, before the evaluator
 * gathers the first argument's values, and writeHistogram then picks the k-th largest from a
 * sorted copy.
 */
package com.selnotia.formula;

/**
 * The k-th largest number of the first argument (LARGE); k from the second argument, 1 to the
 * count of numbers, else #NUM!.
 */
class LargeState extends ValueSample {

    private double k;

    void evaluate(Evaluator evaluator, Operand[] operands, int offset) {
        Operand result = operands[offset];
        Operand kArg = operands[offset + 1];
        if (!kArg.toNumber(evaluator)) {
            // An error already in the result is kept; otherwise k's error is passed on.
            if (!result.isError())
                result.setError(kArg.getError());
            return;
        }
        // Rounding up makes a k of 1.2 select the second largest.
        k = Math.ceil(kArg.value);
        evaluator.evaluateArg(this, 1, offset);
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        if (k < 1 || k > n) {
            operand.setError(FunctionPack.ERR_NUM);
            return;
        }
        double[] sorted = java.util.Arrays.copyOf(values.data, n);
        java.util.Arrays.sort(sorted);
        // Ascending order puts the k-th largest at n - k: 3, 9, 5 with k 1 sorts to 3, 5, 9, and
        // index 2 gives 9.
        operand.setNumber(sorted[n - (int) k]);
    }
}
