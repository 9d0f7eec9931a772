/*
 * A node for the multiplication operator (code 5). Copy keeps the id and carries over the current
 * opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The multiplication operator.
 */
public class MulOp extends OperatorNode {

    public MulOp(int id) {
        super((short) 5, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final MulOp copy = new MulOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
