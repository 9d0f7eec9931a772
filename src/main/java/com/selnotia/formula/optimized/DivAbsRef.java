/*
 * An absolute cell reference fused with division (operator 6). Evaluation, hashing, unparsing and
 * writing come from RefOperatorNode, and copy builds a new node with the same id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (absolute) fused with operator 6.
 */
public class DivAbsRef extends RefOperatorNode {

    public DivAbsRef(int id) {
        super((short) 6, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final DivAbsRef copy = new DivAbsRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
