/*
 * A node for the reference intersection operator (code 15). Copy keeps the id and carries over the
 * current opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The reference intersection operator.
 */
public class IntersectOp extends OperatorNode {

    public IntersectOp(int id) {
        super((short) 15, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final IntersectOp copy = new IntersectOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
