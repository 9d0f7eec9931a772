/*
 * A node for the inequality operator (code 14). Copy keeps the id and carries over the current
 * opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The inequality comparison operator.
 */
public class NeOp extends OperatorNode {

    public NeOp(int id) {
        super((short) 14, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final NeOp copy = new NeOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
