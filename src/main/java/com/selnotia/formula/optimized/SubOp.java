/*
 * A node for the subtraction operator (code 4). Copy keeps the id and carries over the current
 * opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The subtraction operator.
 */
public class SubOp extends OperatorNode {

    public SubOp(int id) {
        super((short) 4, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final SubOp copy = new SubOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
