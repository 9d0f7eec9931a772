/*
 * Function 294, the default branch of applyFunction that calls StatFunction.normalCdf, fused with
 * a cell reference that has a relative part. Copy keeps the id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * Function 294 applied to one cell reference (relative).
 */
public class Func294RelRef extends RefFunctionNode {

    public Func294RelRef(int id) {
        super(294, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final Func294RelRef copy = new Func294RelRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
