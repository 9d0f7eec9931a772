/*
 * Function 20 (square root) fused with a cell reference that has a relative part. RefFunctionNode
 * pushes the value and applies the function, and copy keeps the id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * Function 20 applied to one cell reference (relative).
 */
public class Func20RelRef extends RefFunctionNode {

    public Func20RelRef(int id) {
        super(20, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final Func20RelRef copy = new Func20RelRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
