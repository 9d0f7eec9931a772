/*
 * A node for the percent operator (code 20). Copy keeps the id and carries over the current opcode
 * rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The percent operator.
 */
public class PercentOp extends OperatorNode {

    public PercentOp(int id) {
        super((short) 20, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final PercentOp copy = new PercentOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
