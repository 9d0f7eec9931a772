/*
 * Parse node of type 31 holding a double literal, pushed as a number frame when evaluated. It is
 * also the base of the merged arithmetic tokens, which reuse value as their constant. Equality
 * compares the double, hashing uses its integer part, and binary writing picks a short or a full
 * double encoding.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.CellReference;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.ParseNode;
import com.selnotia.formula.FormulaBinaryCodec;
import com.selnotia.formula.Unparser;
import com.selnotia.ss.CopyContext;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

public class NumberToken extends ParseNode {

    /**
     * This is public because emitOperator and the subclasses' copy methods set it directly.
     */
    public double value;

    public NumberToken(  int id) {
        super(  (short) 31, id);
    }
    public NumberToken( double value,  int id) {
        super( (short) 31, id);
        this.value = value;
    }

    @Override
    public ParseNode copy( CopyContext context) {
        return new NumberToken( value, getId());
    }

    @Override
    public boolean equalsNode( ParseNode someNode) {
        if( ! super.equalsNode( someNode))
            return false;

        final NumberToken number = (NumberToken) someNode;
        // Comparison uses ==, so NaN never equals itself, while 0.0 and -0.0 count as equal.
        return value == number.value;
    }

    @Override
    public void emit( Evaluator eval) {

        eval.location = location;
        // The frame is newly allocated on the stack and marked type 1, the same type code
        // emitConstant maps to NumberToken.
        final ComplexCell number = eval.allocFrame();
        number.type = 1;
        number.value = value;
    }

    @Override
    public void hashInto( CellReference key) {
        super.hashInto(  key);
        // Only the truncated integer is hashed, so 2.3 and 2.7 share a hash and equalsNode must
        // tell them apart.
        key.mixHash((int) value);
    }

    @Override
    public void unparse( Unparser formatter) {
        if( (formatter.flags & 0x40000) != 0) {
            // A new buffer is pushed by advancing top. With flag 0x40000 the output is "##"
            // followed by Double.toString, so 1.5 becomes "##1.5"; otherwise the context formats
            // it in the options' style.
            CharBuffer text = formatter.buffers[++formatter.top];
            final char alt = '#';
            text.append( alt);
            text.append( alt);
            text.append( Double.toString( value));
        } else
            formatter.context.formatValue( value, formatter.buffers[++formatter.top], formatter.options.style);

    } //unparse

    @Override
    public void write( FormulaBinaryCodec writer) {
        // The short form is used only for whole values from 0 to 65535. For 5.0 the masked value
        // is 5, which matches, so byte 30 and a short are written. For 70000.0 it is 4464, for
        // -1.0 it is 65535, and for 2.5 it is 2; none matches, so byte 31 and the full double are
        // written.
        int smallNumber = (int) value & 0xFFFF;
        if( smallNumber == value) {
            writer.writeByte( 30);
            writer.writeShort( smallNumber);
        }
        else {
            writer.writeByte( 31);
            writer.writeDouble( value);
        }
    }

} //NumberToken class
