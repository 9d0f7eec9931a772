/*
 * An OperatorNode built with code 8. copy keeps the id and carries the current opcode over through
 * setOpCode, so a changed opcode survives the copy.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The text concatenation operator.
 */
public class ConcatOp extends OperatorNode {

    public ConcatOp(int id) {
        super((short) 8, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final ConcatOp copy = new ConcatOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
