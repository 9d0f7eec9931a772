/*
 * A RefNode built with kind code 68. copy makes a new node with the same id and copies row, col
 * and the absRow and absCol flags through setPosition; the CopyContext is not used.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ParseNode;
import com.selnotia.formula.RefNode;
import com.selnotia.ss.CopyContext;

/**
 * A cell reference with absolute row and column, taken as its value.
 */
public class AbsValueNode extends RefNode {

    public AbsValueNode(int id) {
        super((short) 68, id);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        final AbsValueNode copy = new AbsValueNode(getId());
        copy.setPosition(row, col, absRow, absCol);
        return copy;
    }
}
