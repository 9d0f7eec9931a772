/*
 * A cell reference with a relative part, fused with intersection (operator 15). The reference is
 * pushed as a reference, not a value, and copy keeps the id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (with a relative part) fused with operator 15.
 */
public class IntersectRelRef extends RefOperatorNode {

    public IntersectRelRef(int id) {
        super((short) 15, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final IntersectRelRef copy = new IntersectRelRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
