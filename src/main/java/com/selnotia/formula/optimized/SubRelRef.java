/*
 * A cell reference with a relative part, fused with subtraction (operator 4). RefOperatorNode does
 * the work, and copy keeps the id and the position set through setPosition.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (with a relative part) fused with operator 4.
 */
public class SubRelRef extends RefOperatorNode {

    public SubRelRef(int id) {
        super((short) 4, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final SubRelRef copy = new SubRelRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
