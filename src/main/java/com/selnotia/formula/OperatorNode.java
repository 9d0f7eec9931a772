/*
 * Token for the arithmetic, comparison and reference operators; a copy is a fresh node with the
 * same code and id.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * An operator token (BIFF codes 3 to 22): it takes its operands from the stack and leaves the
 * result there.
 */
public class OperatorNode extends ParseNode {

    public OperatorNode(short code, int id) {
        super(code, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        return new OperatorNode(type, location);
    }
}
