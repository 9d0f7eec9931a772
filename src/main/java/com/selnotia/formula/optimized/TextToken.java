/*
 * A text literal node whose constructor copies the given slice of a char array into a new
 * CharBuffer held in a ComplexCell.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.ConstantNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

/**
 * A text literal (token 23).
 */
public class TextToken extends ConstantNode {

    public TextToken( char[] chars, int start, int length, int id) {
        super( text( chars, start, length), id);
    }

    private static ComplexCell text( char[] chars, int start, int length) {
        final ComplexCell cell = new ComplexCell();
        // The buffer is sized to length, so appendChars fills it exactly. For example, start 3 and
        // length 5 take characters 3 to 7.
        final CharBuffer buffer = new CharBuffer( length);
        buffer.appendChars( chars, start, length);
        cell.setText( buffer);
        return cell;
    }

    @Override
    public ParseNode copy( CopyContext context) {
        // Copy rebuilds the node from the stored buffer's chars and length through text, so the
        // new node gets its own buffer instead of sharing the original.
        return new TextToken( value.text.chars, 0, value.text.length, getId());
    }
}
