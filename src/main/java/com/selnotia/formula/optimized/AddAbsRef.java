/*
 * A RefOperatorNode built with code 3. copy keeps the id and sets the same row, col and absolute
 * flags, without consulting the CopyContext, so the copy points at the same cell.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference (absolute) fused with operator 3.
 */
public class AddAbsRef extends RefOperatorNode {

    public AddAbsRef(int id) {
        super((short) 3, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final AddAbsRef copy = new AddAbsRef(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
