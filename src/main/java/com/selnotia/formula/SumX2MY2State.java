/*
 * Subtracts the y-square total from the x-square total; the pair (3, 1) gives 8.
 */
package com.selnotia.formula;

/**
 * Sum of x squared minus y squared over the pairs (SUMX2MY2).
 */
class SumX2MY2State extends PairedSample {

    @Override
    void write(Operand result) {
        result.setNumber(sumXSq - sumYSq);
    }
}
