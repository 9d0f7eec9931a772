/*
 * A node for the greater-or-equal operator (code 12). Copy keeps the id and carries over the
 * current opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The greater-or-equal comparison operator.
 */
public class GeOp extends OperatorNode {

    public GeOp(int id) {
        super((short) 12, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final GeOp copy = new GeOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
