/*
 * Runs each value of a statistical function's arguments through accumulate, which sorts it by kind
 * and passes numbers to the subclass's addSample. writeResult then reports the first error seen,
 * or lets the subclass's writeHistogram produce the answer.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.Workbook;

/**
 * Accumulator over the numbers among the values: errors are kept, text and blanks skipped,
 * and each number handed to addSample. Logicals count as numbers when they are written in the
 * call itself, and always with includeLogical; text counts as 0 with includeText (the A
 * functions).
 */
abstract class SampleFunction extends Accumulator {

    boolean includeLogical;
    boolean includeText;

    @Override
    void accumulate(Workbook workbook, ComplexCell value) {
        // Once an error is recorded, every later value is ignored, so the first error wins.
        if (error != 0)
            return;
        if (value.isError())
            error = value.getError();
        else if (value.isNumber())
            addSample(value.value);
        else if (value.isBoolean() && (includeLogical || direct))
            addSample(value.value != 0.0 ? 1.0 : 0.0);
        else if (value.isText() && direct) {
            // Text written directly in the call must parse; when parseValue gives NaN the result
            // becomes ERR_VALUE instead of a sample.
            double d = AdditionalFunction.parseValue(FunctionPack.str(value));
            if (Double.isNaN(d))
                error = FunctionPack.ERR_VALUE;
            else
                addSample(d);
        } else if (value.isText() && includeText)
            addSample(0.0);
    }

    @Override
    void writeResult(Operand operand) {
        if (error != 0)
            operand.setError(error);
        else
            writeHistogram(operand);
    }

    abstract void addSample(double sample);

    abstract void writeHistogram(Operand operand);
}
