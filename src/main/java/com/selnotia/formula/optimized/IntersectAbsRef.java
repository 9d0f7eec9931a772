/*
 * An absolute cell reference fused with intersection (operator 15). RefOperatorNode pushes the
 * cell as a reference so the intersection can use it, and copy keeps the id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (absolute) fused with operator 15.
 */
public class IntersectAbsRef extends RefOperatorNode {

    public IntersectAbsRef(int id) {
        super((short) 15, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final IntersectAbsRef copy = new IntersectAbsRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
