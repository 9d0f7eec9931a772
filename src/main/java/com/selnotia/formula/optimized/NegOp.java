/*
 * A node for the sign change operator (code 19). Copy keeps the id and carries over the current
 * opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The sign change operator.
 */
public class NegOp extends OperatorNode {

    public NegOp(int id) {
        super((short) 19, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final NegOp copy = new NegOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
