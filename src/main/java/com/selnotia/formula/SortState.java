/*
 * Collects the numbers of several arguments into values through the evaluator. writeHistogram then
 * lays them out, in the order gathered, as a 1 x n array on the result operand, and gives ERR_NUM
 * when there are none.
 */
package com.selnotia.formula;

/**
 * Gathers the numbers of the arguments into a one-row array in the first of them, for the
 * functions that sort or search them (MEDIAN, RANK, PERCENTILE, TRIMMEAN ...).
 */
class SortState extends ValueSample {

    /** Number of values gathered by the last collect. */
    int count;

    /**
     * Gathers the numbers of count operands from offset into operands[offset] as a 1 x n array;
     * no number at all gives #NUM!.
     */
    void collect(Evaluator evaluator, Operand[] operands, int offset, int count) {
        // count is cleared before the walk and set to the number of values when writeHistogram
        // runs.
        this.count = 0;
        evaluator.evaluateArg(this, count, offset);
    }

    @Override
    void evaluate(Evaluator evaluator, Operand[] operands, int offset, int argCount) {
        collect(evaluator, operands, offset, argCount);
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        count = n;
        if (n == 0) {
            operand.setError(FunctionPack.ERR_NUM);
            return;
        }
        operand.resize(1, n);
        for (int i = 0; i < n; i++)
            operand.arrayGrid.cell(0, i).setNumber(values.data[i]);
    }
}
