/*
 * A node for the power operator (code 7). Copy keeps the id and carries over the current opcode
 * rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The power operator.
 */
public class PowOp extends OperatorNode {

    public PowOp(int id) {
        super((short) 7, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final PowOp copy = new PowOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
