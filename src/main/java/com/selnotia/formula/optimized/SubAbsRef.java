/*
 * An absolute cell reference fused with subtraction (operator 4). RefOperatorNode does the work,
 * and copy builds a new node with the same id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (absolute) fused with operator 4.
 */
public class SubAbsRef extends RefOperatorNode {

    public SubAbsRef(int id) {
        super((short) 4, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final SubAbsRef copy = new SubAbsRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
