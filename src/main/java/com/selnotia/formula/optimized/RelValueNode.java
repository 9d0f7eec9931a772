/*
 * A plain cell reference with a relative part, taken as its value. It is also the base of
 * RefFunctionNode, and copy keeps the id and position.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.formula.RefNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference with a relative part, taken as its value.
 */
public class RelValueNode extends RefNode {

    public RelValueNode(int id) {
        super((short) 68, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final RelValueNode copy = new RelValueNode(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
