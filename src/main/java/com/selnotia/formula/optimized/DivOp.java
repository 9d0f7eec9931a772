/*
 * A node for the division operator (code 6). Copy carries over the opcode as it currently stands
 * rather than relying on the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The division operator.
 */
public class DivOp extends OperatorNode {

    public DivOp(int id) {
        super((short) 6, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final DivOp copy = new DivOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
