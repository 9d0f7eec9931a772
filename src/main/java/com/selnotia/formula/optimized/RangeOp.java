/*
 * A node for the reference range operator (code 17). Copy keeps the id and carries over the
 * current opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The reference range operator.
 */
public class RangeOp extends OperatorNode {

    public RangeOp(int id) {
        super((short) 17, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final RangeOp copy = new RangeOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
