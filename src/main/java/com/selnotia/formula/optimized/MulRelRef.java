/*
 * A cell reference with a relative part, fused with multiplication (operator 5). RefOperatorNode
 * does the work, and copy keeps the id and the position set through setPosition.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (with a relative part) fused with operator 5.
 */
public class MulRelRef extends RefOperatorNode {

    public MulRelRef(int id) {
        super((short) 5, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final MulRelRef copy = new MulRelRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
