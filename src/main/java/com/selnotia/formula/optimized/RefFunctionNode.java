/*
 * A base for a cell reference fused with a one-argument function. emit pushes the cell's value
 * through the inherited reference node, then rewrites the number on top of the stack with
 * applyFunction. The static applyFunction is also called by the standalone in-place function
 * nodes, so both paths give the same results. Hashing, unparsing and writing append the function
 * after the reference's own output.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.CellReference;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.FormulaBinaryCodec;
import com.selnotia.formula.Operand;
import com.selnotia.formula.StatFunction;
import com.selnotia.formula.Unparser;

/**
 * A cell reference fused with the one-argument function that takes it: the cell's value is
 * pushed and the function applied to it in place.
 */
abstract class RefFunctionNode extends RelValueNode {
    /**
     * The function number. Any number other than 20, 21, 22, 24 and 26 falls to the default branch
     * of applyFunction.
     */
    final int function;

    RefFunctionNode(int function, int id) {
        super(id);
        this.function = function;
    }

    /**
     * Applies function 20 (SQRT), 21 (EXP), 22 (LN), 24 (ABS), 26 (SIGN) or 294 (NORMSDIST) to
     * the number in v; a result out of range is error 6 (#NUM!).
     */
    static void applyFunction(int function, Operand v) {
        double x = v.value;
        double r;
        switch (function) {
        case 20:
            // Negative inputs are turned into NaN here, so the check below reports them as error
            // 6.
            r = x < 0 ? Double.NaN : Math.sqrt(x);
            break;
        case 21:
            r = Math.exp(x);
            break;
        case 22:
            r = x <= 0 ? Double.NaN : Math.log(x);
            break;
        case 24:
            r = Math.abs(x);
            break;
        case 26:
            r = Math.signum(x);
            break;
        default:
            // Every unlisted function number, not only 294, ends up here.
            r = StatFunction.normalCdf(x);
            break;
        }
        // For example, the logarithm of 0 gives NaN and the exponential of 1000 gives infinity.
        // Both end as error 6 instead of a number.
        if (Double.isNaN(r) || Double.isInfinite(r))
            v.setError((short) 6);
        else
            v.value = r;
    }

    @Override
    public void emit(Evaluator eval) throws InterruptedException {
        super.emit(eval);
        // When peekNumber gives null, the function is skipped and the operand stays as it is.
        Operand value = eval.peekNumber();
        if (value != null)
            applyFunction(function, value);
    }

    @Override
    public void hashInto(CellReference key) {
        super.hashInto(key);
        key.mixHash(function);
    }

    @Override
    public void unparse(Unparser formatter) {
        super.unparse(formatter);
        // Unparses the function as taking one argument, the reference just written, and stores the
        // new position back in formatter.top.
        formatter.top = BuiltinFunc.getFunc(function).unparse(formatter, 1, formatter.top);
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        super.write(writer);
        // The reference's bytes come first, then the function token with its number as a word, in
        // the same order unparse uses.
        writer.writeByte(33);
        writer.writeWord(function);
    }
}
