/*
 * Compares an observed block with an expected block of the same shape, cell by cell. It adds up
 * (observed − expected)² / expected for each pair of numbers and counts the pairs. collect clears
 * the results each time and leaves either the total and count or an error code for the caller.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;

/**
 * Chi-square statistic of observed values (first argument) against expected ones (second), cell
 * by cell, for CHITEST; also the size of the observed range.
 */
class CountState {

    short error;
    int count;
    int rows;
    int cols;
    double total;

    void collect(Evaluator evaluator, Operand[] operands, int base) {
        error = 0;
        count = 0;
        total = 0.0;
        Operand actual = operands[base];
        Operand expected = operands[base + 1];
        if (actual.isError() || expected.isError()) {
            // An error in the observed operand takes precedence over one in the expected operand.
            error = actual.isError() ? actual.getError() : expected.getError();
            return;
        }
        // rows and cols are set before the shape check, so they hold the observed block's size
        // even when the result is #N/A.
        rows = actual.getRowCount();
        cols = actual.getColCount();
        if (rows != expected.getRowCount() || cols != expected.getColCount()) {
            error = FunctionPack.ERR_NA;
            return;
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                ComplexCell a = FunctionPack.cellAt(actual, r, c);
                ComplexCell e = FunctionPack.cellAt(expected, r, c);
                if (a != null && a.isError() || e != null && e.isError()) {
                    error = a != null && a.isError() ? a.getError() : e.getError();
                    return;
                }
                // Pairs where either cell is missing or not a number are skipped and not counted.
                if (a == null || e == null || !a.isNumber() || !e.isNumber())
                    continue;
                if (e.value == 0.0) {
                    error = FunctionPack.ERR_DIV0;
                    return;
                }
                double d = a.value - e.value;
                // Example: observed 10 against expected 8 adds 4 / 8 = 0.5.
                total += d * d / e.value;
                count++;
            }
        }
    }
}
