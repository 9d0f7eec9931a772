/*
 * Stands for a number literal followed by operator 3, merged into one token. On evaluation it adds
 * its stored constant to the operand already on top of the evaluator stack. Hashing, unparsing and
 * binary writing first emit the literal and then operator code 3.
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

public class AddNumberToken extends NumberToken {

    public AddNumberToken( int id) {
        super( id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        // The copy keeps the id and the constant, and the copy context is not used.
        final AddNumberToken lhs = new AddNumberToken( getId());
        lhs.value = value;
        return lhs;
    }

    @Override
    public void emit( Evaluator eval) {
        eval.location = location;
        // The top frame is peeked, not popped, so the sum stays in the left operand's slot and the
        // stack depth is unchanged. An operand that is neither a number nor converted by toNumber
        // is left untouched.
        final Operand sum = eval.peekFrame();
        if( sum.isNumber() || sum.toNumber( eval))
            sum.value += value;

    }

    @Override
    public void hashInto( CellReference key) {
        super.hashInto(  key);
        // Mixing 3 after the literal's hash keeps this token's key apart from that of a bare
        // constant with the same value.
        key.mixHash( 3);
    }

    @Override
    public void unparse( Unparser formatter) {
        super.unparse( formatter);
        ParseState.unparseOperator( (short) 3, formatter);
    }

    @Override
    public void write( FormulaBinaryCodec writer) {
        super.write( writer);
        // The byte stream is the same as a separate number token followed by operator byte 3.
        writer.writeByte( 3);
    }
}
