/*
 * An OperatorNode built with code 3. copy keeps the id and carries the current opcode over through
 * setOpCode, so an opcode changed after construction survives the copy.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.OperatorNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * The addition operator.
 */
public class AddOp extends OperatorNode {

    public AddOp(int id) {
        super((short) 3, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final AddOp copy = new AddOp(getId());
        copy.setOpCode(getOpcode());
        return copy;
    }
}
