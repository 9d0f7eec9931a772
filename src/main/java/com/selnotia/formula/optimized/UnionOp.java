/*
 * A node for the reference union operator (code 16). Copy keeps the id and carries over the
 * current opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The reference union operator.
 */
public class UnionOp extends OperatorNode {

    public UnionOp(int id) {
        super((short) 16, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final UnionOp copy = new UnionOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
