/*
 * Multiplies scale by 1 + x for each number x, so 0.1 and 0.2 from a scale of 1 give 1.32. Empty
 * cells are skipped, and any other cell sets mode 3, which writeResult reports as an error code.
 * reset clears only mode, not scale.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.Workbook;

final class ScaleAccumulator extends Accumulator
{
    double scale;
    short mode;
    
    @Override
    void reset() {
        mode = 0;
    }
    
    @Override
    void applyToContext(final Evaluator evaluator, final Operand operand) {
        accumulate(evaluator.context.workbook, operand);
    }
    
    @Override
    void accumulate(final Workbook workbook, final ComplexCell complexCell) {
        if (mode == 0) {
            if (complexCell.isNumber()) {
                scale *= 1.0 + complexCell.value;
            }
            else if (!complexCell.isEmpty()) {
                mode = 3;
            }
        }
    }
    
    @Override
    void writeResult(final Operand operand) {
        if (mode == 0) {
            operand.setNumber(scale);
        }
        else {
            operand.setError(mode);
        }
    }
}
