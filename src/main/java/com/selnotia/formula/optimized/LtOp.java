/*
 * A node for the less-than operator (code 9). Copy keeps the id and carries over the current
 * opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The less-than comparison operator.
 */
public class LtOp extends OperatorNode {

    public LtOp(int id) {
        super((short) 9, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final LtOp copy = new LtOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
