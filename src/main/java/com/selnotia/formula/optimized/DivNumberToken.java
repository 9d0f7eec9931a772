/*
 * Stands for a number literal followed by operator 6, merged into one token. On evaluation it
 * divides the numeric operand on top of the evaluator stack by the stored constant in place.
 * Hashing, unparsing and writing emit the literal followed by code 6.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.CellReference;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.Operand;
import com.selnotia.formula.ParseNode;
import com.selnotia.formula.ParseState;
import com.selnotia.formula.FormulaBinaryCodec;
import com.selnotia.formula.Unparser;
import com.selnotia.ss.CopyContext;

public class DivNumberToken extends NumberToken {

    public DivNumberToken( int id) {
        super( id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        // The constant travels with the copy. emitOperator only builds this token for a non-zero
        // literal, so the divisor here comes from such a literal.
        final DivNumberToken lhs = new DivNumberToken( getId());
        lhs.value = value;
        return lhs;
    }

    @Override
    public void emit( Evaluator eval) {
        eval.location = location;
        // A null result from peekNumber means there is no usable number on top, and the stack is
        // then left as it was.
        final Operand sum = eval.peekNumber();
        if( sum != null)
            sum.value /= value;

    }

    @Override
    public void hashInto( CellReference key) {
        super.hashInto(  key);
        // Mixing 6 separates the hash from the bare literal and from the add token, which mixes 3.
        key.mixHash( 6);
    }

    @Override
    public void unparse( Unparser formatter) {
        super.unparse( formatter);
        ParseState.unparseOperator( (short) 6, formatter);
    }

    @Override
    public void write( FormulaBinaryCodec writer) {
        super.write( writer);
        // The literal is written first and then operator byte 6, matching the unparse order.
        writer.writeByte( 6);
    }
}
