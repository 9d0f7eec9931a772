/*
 * Runs through each argument of a complex-number function and folds every usable value into a
 * running real and imaginary pair. Subclasses supply only the starting pair and the fold step.
 * Errors stop the walk at once. The result is built as a one-row grid (real, imaginary, suffix)
 * and stored into the first argument's slot as complex text.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;

/**
 * Combines the complex numbers of all values of IMSUM's or IMPRODUCT's arguments (numbers, or
 * text such as 3+4i) and writes the result as complex text into the first argument.
 */
abstract class ComplexAccumulator {

    /**
     * Combines the values of argCount arguments from stack position position.
     */
    void accumulate(Evaluator evaluator, int argCount, int position) {
        Operand result = evaluator.stack[position];
        // One scratch operand serves both to parse each text value and to build the final 1×3
        // grid.
        Operand part = new Operand(evaluator, -1);
        final double[] acc = start();
        // One-element arrays let the lambda below update these values, since it can only capture
        // effectively final locals.
        final int[] suffix = { 0 };
        final short[] error = { 0 };
        for (int i = 0; i < argCount && error[0] == 0; i++) {
            Operand arg = evaluator.stack[position + i];
            // A plain value is resolved first, while references and grids are walked cell by cell.
            if (!arg.isReference() && !arg.isGrid())
                arg.resolve(evaluator);
            FunctionPack.walk(evaluator, arg, (ComplexCell v, boolean direct) -> {
                double re;
                double im;
                if (v.isError()) {
                    error[0] = v.getError();
                    return false;
                }
                if (v.isNumber()) {
                    re = v.value;
                    im = 0.0;
                } else if (v.isText()) {
                    // Empty text is skipped, not taken as zero.
                    if (FunctionPack.str(v).isEmpty())
                        return true;
                    if (!EngineeringFunction.parseComplexArgument(evaluator, v, part)) {
                        error[0] = FunctionPack.ERR_NUM;
                        return false;
                    }
                    ComplexCell[] c = part.arrayGrid.row(0);
                    re = c[0].value;
                    im = c[1].value;
                    // The third parsed part is the suffix type, with 0 meaning no suffix. The
                    // first nonzero type seen is remembered in suffix[0].
                    int type = (int) c[2].value;
                    // i and j may not be mixed
                    if (type != 0 && suffix[0] != 0 && type != suffix[0]) {
                        error[0] = FunctionPack.ERR_VALUE;
                        return false;
                    }
                    if (type != 0)
                        suffix[0] = type;
                } else if (v.isBoolean() && direct) {
                    error[0] = FunctionPack.ERR_VALUE;
                    return false;
                } else
                    return true;
                combine(acc, re, im);
                return true;
            });
        }
        if (error[0] != 0) {
            result.setError(error[0]);
            return;
        }
        // Builds real, imaginary and suffix as one row, so storeComplexResult can write them as
        // text into result.
        ComplexCell[] c = FunctionPack.newMatrix(part, 1, 3).row(0);
        c[0].setNumber(acc[0]);
        c[1].setNumber(acc[1]);
        c[2].setNumber(suffix[0]);
        EngineeringFunction.storeComplexResult(result, part, evaluator);
    }

    /** The neutral value, real and imaginary part. */
    abstract double[] start();

    abstract void combine(double[] acc, double re, double im);
}
