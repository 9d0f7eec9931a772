/*
 * A node for the equality comparison operator (code 11). Copy keeps the id and carries over the
 * current opcode rather than relying on the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The equality comparison operator.
 */
public class EqOp extends OperatorNode {

    public EqOp(int id) {
        super((short) 11, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final EqOp copy = new EqOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
