/*
 * A RefOperatorNode built with code 3. copy reuses the id and the stored row, col and absolute
 * flags unchanged, and the CopyContext is not consulted.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (with a relative part) fused with operator 3.
 */
public class AddRelRef extends RefOperatorNode {

    public AddRelRef(int id) {
        super((short) 3, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final AddRelRef copy = new AddRelRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
