/*
 * A parse node for a call to a built-in function, which the evaluator runs and which can also be
 * copied, compared, hashed, printed back as text and written in binary. When condDepth is set,
 * emit finishes an IF or CHOOSE after its jumps: it moves the taken branch's value down into the
 * condition's slot. Otherwise it calls the function on the top arity operands. equalsNode and
 * hashInto both look at the function and the arity, so any node change that affects one should
 * affect both.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * A function call: token 33 for a call with the function's fixed argument count, 34 for a call
 * with an explicit count (arity). The arguments are the arity operands at the top of the stack.
 */
public class FuncNode extends ParseNode {
    public BuiltinFunc func;
    /**
     * For IF and CHOOSE: static stack depth, relative to the start of the formula, of the
     * condition or index; the branches that were taken leave their value just above it.
     */
    int condDepth = -1;

    public FuncNode(BuiltinFunc func, short type, int id) {
        super(type, id);
        this.func = func;
        // arity starts at the function's minimum argument count, and at 0 when there is no
        // function.
        this.arity = func != null ? (short) func.m_nMinArgs : 0;
    }

    @Override
    public ParseNode copy(CopyContext context) {
        // The constructor resets arity from func, so the copy's own arity and condDepth have to be
        // set after it.
        FuncNode copy = new FuncNode(func, type, location);
        copy.arity = arity;
        copy.condDepth = condDepth;
        return copy;
    }

    @Override
    public short getFunctionId() {
        return func.m_eFuncNum;
    }

    @Override
    public int getFlags() {
        return func.getFormulaFlags();
    }

    @Override
    public boolean equalsNode(ParseNode other) {
        return super.equalsNode(other) && func == ((FuncNode) other).func && arity == other.arity;
    }

    @Override
    public void hashInto(CellReference ref) {
        super.hashInto(ref);
        ref.mixHash(func.m_eFuncNum);
        ref.mixHash(arity);
    }

    /**
     * An IF whose condition is an array: both branches are evaluated and the function chooses
     * element by element.
     */
    boolean hasArrayCondition(Evaluator eval) {
        // The condition sits at a fixed slot, base + condDepth, so this check works whatever the
        // current stack height is.
        return condDepth >= 0 && func.m_eFuncNum == BuiltinFunc.eIf && eval.stack[eval.base + condDepth].isGrid();
    }

    /**
     * Calls the function. IF and CHOOSE are reached after their jumps: the operand the taken
     * branch left above the condition becomes the result.
     */
    @Override
    public void emit(Evaluator eval) throws InterruptedException {
        eval.location = location;
        // The shortcut is skipped when an array condition has all arity operands stacked above it,
        // so the function gets every branch. Example: IF with arity 3, base 10 and condDepth 2
        // puts the condition at 12; the full stack tops at 14, which leads to callFunction.
        if (condDepth >= 0 && !(hasArrayCondition(eval) && eval.top.stackPos == eval.base + condDepth + arity - 1)) {
            int cpos = eval.base + condDepth;
            int t = eval.top.stackPos;
            // The top is already the condition's slot, so the value there stays as the result.
            if (t == cpos)
                return;
            // The top is one below the condition, so top is pointed at the condition's slot
            // without moving any value.
            if (t == cpos - 1) {
                eval.top = eval.stack[cpos];
                return;
            }
            // The taken branch left its value just above the condition; it is copied down and its
            // slot is cleared. Any other height falls through to callFunction.
            if (t == cpos + 1) {
                Operand value = eval.stack[cpos + 1];
                eval.stack[cpos].copyOperand(value);
                value.resetValue();
                eval.top = eval.stack[cpos];
                return;
            }
        }
        eval.callFunction(func, arity);
    }

    @Override
    public void unparse(Unparser u) {
        // A call without arguments pushes an entry and then takes the top index back by one before
        // func.unparse runs.
        if (arity == 0) {
            u.push();
            u.top--;
        }
        u.top = func.unparse(u, arity, u.top);
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(type);
        // Only token 34 carries an arity byte; for token 33 the count comes from the function
        // itself.
        if (getType() == 34)
            writer.writeByte(arity);
        writer.writeWord(func.m_eFuncNum);
    }
}
