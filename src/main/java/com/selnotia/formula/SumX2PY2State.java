/*
 * Adds both square totals; the pairs (3, 1) and (2, 2) give 10 + 8 = 18.
 */
package com.selnotia.formula;

/**
 * Sum of x squared plus y squared over the pairs (SUMX2PY2).
 */
class SumX2PY2State extends PairedSample {

    @Override
    void write(Operand result) {
        result.setNumber(sumXSq + sumYSq);
    }
}
