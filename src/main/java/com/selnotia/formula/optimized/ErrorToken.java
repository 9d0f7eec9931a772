/*
 * An error literal node holding a ComplexCell of kind ERROR with the given code. Copy builds a new
 * cell from the stored error code and id instead of sharing the existing cell.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ConstantNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;
import com.selnotia.util.ComplexCell;

/**
 * An error literal (token 28), such as #N/A.
 */
public class ErrorToken extends ConstantNode {

    public ErrorToken( short code, int id) {
        super( new ComplexCell( ComplexCell.ERROR, code), id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        return new ErrorToken( value.getError(), getId());
    }
}
