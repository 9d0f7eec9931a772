/*
 * A node for parentheses (code 21) that may also carry code 18. Copy therefore takes the current
 * opcode rather than the constructor's code.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The parentheses (also unary plus, code 18) operator.
 */
public class ParenOp extends OperatorNode {

    public ParenOp(int id) {
        super((short) 21, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final ParenOp copy = new ParenOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
