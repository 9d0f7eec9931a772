/*
 * Fits the least-squares line for callers that read offset and factor afterwards rather than a
 * result value; write only sets these fields or records #DIV/0! in input, leaving the operand
 * untouched.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;

/**
 * Least-squares line through known y (first argument) against known x (second): after
 * evaluate, y = offset + factor * x, or input holds the error that prevented the fit.
 */
class LinearTransform extends PairedSample {

    double offset;
    double factor;
    final ComplexCell input = new ComplexCell();

    @Override
    void evaluate(Evaluator evaluator, Operand[] operands, int index) {
        // Cleared first so that an error from an earlier fit cannot remain.
        input.clear();
        if (!collect(evaluator, operands, index)) {
            input.setError(operands[index].getError());
            return;
        }
        write(operands[index]);
    }

    @Override
    void write(Operand result) {
        // On this path factor and offset keep whatever values they already had.
        if (count < 1 || nSyy() == 0.0) {
            input.setError(FunctionPack.ERR_DIV0);
            return;
        }
        factor = nSxy() / nSyy();
        offset = (sumX - factor * sumY) / count;
    }
}
