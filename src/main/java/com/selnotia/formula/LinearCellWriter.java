/*
 * When args[index] prepares, LinearTransform evaluates the following arguments; the operand then
 * becomes offset + factor * its value (2 + 3 * 4 = 14), or takes the input's error code.
 */
package com.selnotia.formula;

class LinearCellWriter extends LinearTransform
{
    @Override
    public void evaluate(final Evaluator evaluator, final Operand[] args, final int index) {
        final Operand operand = args[index];
        if (operand.prepare(evaluator)) {
            super.evaluate(evaluator, args, index + 1);
            if (!this.input.isError()) {
                operand.setNumber(this.offset + this.factor * operand.value);
            }
            else {
                operand.setError((short)this.input.value);
            }
        }
    }
}
