/*
 * Function 24 (absolute value) fused with a cell reference. A single class serves both absolute
 * and relative references, and copy keeps the id and the full position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * Function 24 applied to one cell reference (any).
 */
public class Func24RefNode extends RefFunctionNode {

    public Func24RefNode(int id) {
        super(24, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final Func24RefNode copy = new Func24RefNode(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
