/*
 * A node for the less-or-equal operator (code 10). Copy keeps the id and carries over the current
 * opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The less-or-equal comparison operator.
 */
public class LeOp extends OperatorNode {

    public LeOp(int id) {
        super((short) 10, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final LeOp copy = new LeOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
