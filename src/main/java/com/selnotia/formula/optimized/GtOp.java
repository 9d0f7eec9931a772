/*
 * A node for the greater-than operator (code 13). Copy keeps the id and carries over the current
 * opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The greater-than comparison operator.
 */
public class GtOp extends OperatorNode {

    public GtOp(int id) {
        super((short) 13, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final GtOp copy = new GtOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
