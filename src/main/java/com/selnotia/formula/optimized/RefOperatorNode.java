/*
 * A base for a cell reference fused with the binary operator that takes it as its right operand.
 * emit pushes the cell and then applies the operator to the stack. Hashing, unparsing and writing
 * append the operator after the reference's own output, in the same order.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.CellReference;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.FormulaBinaryCodec;
import com.selnotia.formula.ParseState;
import com.selnotia.formula.RefNode;
import com.selnotia.formula.Unparser;

/**
 * A cell reference fused with the binary operator that takes it as its right operand: the
 * operand below it on the stack is combined with the cell in place.
 */
abstract class RefOperatorNode extends RefNode {
    /**
     * The operator code passed to applyOperator, mixHash, unparseOperator and writeByte; for
     * example, SubAbsRef uses 4.
     */
    final short operator;

    RefOperatorNode(short operator, int id) {
        super((short) 68, id);
        this.operator = operator;
    }

    @Override
    public void emit(Evaluator eval) throws InterruptedException {
        eval.location = location;
        // The cell goes on the stack as a reference, so that intersection can use it as one;
        // the operator takes its value otherwise.
        valueOnly = false;
        super.emit(eval);
        // Whatever it was before, valueOnly is left true after every emit.
        valueOnly = true;
        // The left operand was pushed by earlier nodes, so it must already be on the stack when
        // this runs.
        eval.applyOperator(operator);
    }

    @Override
    public void hashInto(CellReference key) {
        super.hashInto(key);
        // Mixing in the operator keeps the hash apart from a plain reference to the same cell.
        key.mixHash(operator);
    }

    @Override
    public void unparse(Unparser formatter) {
        super.unparse(formatter);
        ParseState.unparseOperator(operator, formatter);
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        super.write(writer);
        writer.writeByte(operator);
    }
}
