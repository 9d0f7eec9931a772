/*
 * Function 20 (the square root in applyFunction) fused with an absolute cell reference.
 * RefFunctionNode pushes the cell's value and applies the function, and copy keeps the id and
 * position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * Function 20 applied to one cell reference (absolute).
 */
public class Func20AbsRef extends RefFunctionNode {

    public Func20AbsRef(int id) {
        super(20, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final Func20AbsRef copy = new Func20AbsRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
