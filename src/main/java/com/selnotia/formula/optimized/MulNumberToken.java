/*
 * A number literal fused with the multiplication that follows it. Instead of pushing the literal
 * and then multiplying, emit multiplies the left operand already on the stack by the literal in
 * place. Hashing, unparsing and writing each produce the literal's own output first and then
 * operator 5.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.CellReference;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.FormulaBinaryCodec;
import com.selnotia.formula.Operand;
import com.selnotia.formula.ParseNode;
import com.selnotia.formula.ParseState;
import com.selnotia.formula.Unparser;
import com.selnotia.ss.CopyContext;

/**
 * A number literal fused with operator 5, which takes it as its right operand.
 */
public class MulNumberToken extends NumberToken {

    public MulNumberToken( int id) {
        super( id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        final MulNumberToken lhs = new MulNumberToken( getId());
        // The constructor takes only the id, so the literal's number is copied into the field
        // directly.
        lhs.value = value;
        return lhs;
    }

    /**
     * Changes the operand on the stack in place; an operand that is no number and cannot be
     * made one keeps its error.
     */
    @Override
    public void emit( Evaluator eval) {
        eval.location = location;
        final Operand operand = eval.peekNumber();
        if( operand != null)
            operand.value *= value;
    }

    @Override
    public void hashInto( CellReference key) {
        super.hashInto( key);
        // Mixing in the operator keeps this node's hash apart from a plain number literal with the
        // same value.
        key.mixHash( 5);
    }

    @Override
    public void unparse( Unparser formatter) {
        super.unparse( formatter);
        ParseState.unparseOperator( (short) 5, formatter);
    }

    @Override
    public void write( FormulaBinaryCodec writer) {
        super.write( writer);
        writer.writeByte( 5);
    }
}
