/*
 * A cell reference with a relative part, fused with division (operator 6). RefOperatorNode does
 * the work, and copy keeps the id and the position set through setPosition.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (with a relative part) fused with operator 6.
 */
public class DivRelRef extends RefOperatorNode {

    public DivRelRef(int id) {
        super((short) 6, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final DivRelRef copy = new DivRelRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
