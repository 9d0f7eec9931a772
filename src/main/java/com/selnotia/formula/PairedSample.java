/*
 * Gathers the sums that two-variable statistics need: collect walks both arguments in step and
 * adds each pair of numbers, and the subclass's write turns count and sums into a result through
 * nSxx, nSyy and nSxy. Results and errors both go into the first of the two operand slots.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;

/**
 * Statistics over two arguments taken pairwise, cell by cell in row order: only pairs of two
 * numbers count. Arguments of different size give #N/A, an error in either gives that error.
 */
abstract class PairedSample {

    int count;
    /** Sums over the first argument (x) and the second (y). */
    double sumX;
    double sumY;
    double sumXY;
    double sumXSq;
    double sumYSq;

    /**
     * Reads the pairs of operands[offset] and operands[offset + 1]. False, with the error in
     * operands[offset], when they cannot be paired.
     */
    boolean collect(Evaluator evaluator, Operand[] operands, int offset) {
        count = 0;
        sumX = sumY = sumXY = sumXSq = sumYSq = 0.0;
        Operand a = operands[offset];
        Operand b = operands[offset + 1];
        if (a.isError() || b.isError()) {
            a.setError(a.isError() ? a.getError() : b.getError());
            return false;
        }
        if (!a.isReference() && !a.isGrid())
            a.resolve(evaluator);
        if (!b.isReference() && !b.isGrid())
            b.resolve(evaluator);
        int rows = a.getRowCount();
        int cols = a.getColCount();
        int bCols = b.getColCount();
        // Only the cell counts must match, not the shapes: a 2x3 and a 3x2 argument both hold 6
        // cells.
        if (rows * cols != b.getRowCount() * bCols) {
            a.setError(FunctionPack.ERR_NA);
            return false;
        }
        for (int i = 0; i < rows * cols; i++) {
            // Index i is row i / cols and column i % cols of each argument, so i = 4 pairs a(1,1)
            // with b(2,0) there.
            ComplexCell x = FunctionPack.cellAt(a, i / cols, i % cols);
            ComplexCell y = FunctionPack.cellAt(b, i / bCols, i % bCols);
            // An error stops the walk even when the other cell is blank or text; within one pair,
            // x's error wins.
            if (x != null && x.isError() || y != null && y.isError()) {
                a.setError(x != null && x.isError() ? x.getError() : y.getError());
                return false;
            }
            if (x == null || y == null || !x.isNumber() || !y.isNumber())
                continue;
            double u = x.value;
            double v = y.value;
            count++;
            sumX += u;
            sumY += v;
            sumXY += u * v;
            sumXSq += u * u;
            sumYSq += v * v;
        }
        return true;
    }

    void evaluate(Evaluator evaluator, Operand[] operands, int offset) {
        if (collect(evaluator, operands, offset))
            write(operands[offset]);
    }

    /** n times the sum of squared deviations of x. */
    double nSxx() {
        // With x = 1, 2, 3: 3 * 14 - 6 * 6 = 6, which is three times the squared deviations 1 + 0
        // + 1.
        return count * sumXSq - sumX * sumX;
    }

    double nSyy() {
        return count * sumYSq - sumY * sumY;
    }

    double nSxy() {
        return count * sumXY - sumX * sumY;
    }

    abstract void write(Operand result);
}
