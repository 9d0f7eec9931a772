/*
 * Returns the largest collected value; the constructor's flags make logicals and text count.
 */
package com.selnotia.formula;

/**
 * Largest value, logicals and text in references counted (text as 0) (MAXA); 0 without values.
 */
class MaxAState extends ValueSample {

    MaxAState() {
        includeLogical = true;
        includeText = true;
    }

    @Override
    void writeHistogram(Operand operand) {
        int n = values.size;
        double m = 0.0;
        // The first value always replaces m, so all-negative values such as -3 and -1 give -1;
        // empty input leaves 0.
        for (int i = 0; i < n; i++)
            if (i == 0 || values.data[i] > m)
                m = values.data[i];
        operand.setNumber(m);
    }
}
