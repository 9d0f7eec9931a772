/*
 * Defines the cycle of an argument gatherer: reset before each gathering, accumulate once per
 * value, then writeResult into the result operand.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.Workbook;

/**
 * Gathers the values of function arguments one by one and writes a result from them; the
 * evaluator hands it the values through FunctionContext.evaluateArg.
 */
abstract class Accumulator {

    /** Error met among the values (first one), 0 while none; cleared before each gathering. */
    short error;
    /** True while the value at hand was written in the call itself, not read from cells. */
    boolean direct;

    /**
     * Starts a new gathering.
     */
    abstract void reset();

    /**
     * Takes one value of an argument.
     */
    void applyToContext(Evaluator evaluator, Operand operand) {
        // The evaluator is ignored and the operand itself is accumulated with a null workbook, so
        // accumulate must cope with a null workbook.
        accumulate(null, operand);
    }

    abstract void accumulate(Workbook workbook, ComplexCell value);

    abstract void writeResult(Operand operand);
}
