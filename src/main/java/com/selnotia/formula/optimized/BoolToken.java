/*
 * A ConstantNode holding a BOOLEAN ComplexCell with value 1 for true and 0 for false. copy
 * rebuilds it from value.getBoolean() and the same id, so it gets its own cell.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ConstantNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;
import com.selnotia.util.ComplexCell;

/**
 * A logical literal (token 29).
 */
public class BoolToken extends ConstantNode {

    public BoolToken( boolean b, int id) {
        super( new ComplexCell( ComplexCell.BOOLEAN, b ? 1 : 0), id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        return new BoolToken( value.getBoolean(), getId());
    }
}
