/*
 * Function 294, the default branch of applyFunction that calls StatFunction.normalCdf, fused with
 * an absolute cell reference. Copy keeps the id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * Function 294 applied to one cell reference (absolute).
 */
public class Func294AbsRef extends RefFunctionNode {

    public Func294AbsRef(int id) {
        super(294, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final Func294AbsRef copy = new Func294AbsRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
