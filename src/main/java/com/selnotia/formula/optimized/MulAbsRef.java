/*
 * An absolute cell reference fused with multiplication (operator 5). RefOperatorNode does the
 * work, and copy builds a new node with the same id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (absolute) fused with operator 5.
 */
public class MulAbsRef extends RefOperatorNode {

    public MulAbsRef(int id) {
        super((short) 5, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final MulAbsRef copy = new MulAbsRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
