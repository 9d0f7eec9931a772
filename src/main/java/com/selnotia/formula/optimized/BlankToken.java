/*
 * A ConstantNode holding a default-constructed ComplexCell. copy builds a new node with a fresh
 * cell and the same id, so the copy does not share the original's value object.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ConstantNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;
import com.selnotia.util.ComplexCell;

/**
 * An omitted argument (token 22): pushes a blank value.
 */
public class BlankToken extends ConstantNode {

    public BlankToken( int id) {
        super( new ComplexCell(), id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        return new BlankToken( getId());
    }
}
