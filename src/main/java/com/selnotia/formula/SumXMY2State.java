/*
 * Expands (x - y)² as x² - 2xy + y² over the totals; the pair (3, 1) gives 9 - 6 + 1 = 4.
 */
package com.selnotia.formula;

/**
 * Sum of the squared differences of the pairs (SUMXMY2).
 */
class SumXMY2State extends PairedSample {

    @Override
    void write(Operand result) {
        result.setNumber(sumXSq - 2.0 * sumXY + sumYSq);
    }
}
