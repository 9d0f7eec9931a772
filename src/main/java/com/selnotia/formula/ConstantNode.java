/*
 * Stores one literal value of a formula as a token whose type follows the value's kind. The node
 * keeps its own copy of the value, including any text buffer, so later changes to the caller's
 * cell don't reach the formula. equalsNode and hashInto let BuilderPool find equal formulas. emit,
 * unparse and write give the value at run time, as text and in binary form.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

/**
 * A constant written in a formula: a text (token 23), a logical (29), an error (28) or, for a
 * value of another kind, an omitted value (22).
 */
public class ConstantNode extends ParseNode {
    public final ComplexCell value;

    public ConstantNode(ComplexCell value, int id) {
        super(typeOf(value), id);
        this.value = new ComplexCell(value);
        // Copies the characters into a new buffer, so the node doesn't share the caller's text.
        if (value.isText() && value.text != null) {
            CharBuffer own = new CharBuffer(value.text.length);
            own.appendBuffer(value.text);
            this.value.text = own;
        }
        if (value.isError())
            code = value.getError();
    }

    static short typeOf(ComplexCell value) {
        switch (value.type) {
        case ComplexCell.TEXT:
            return 23;
        case ComplexCell.BOOLEAN:
            return 29;
        case ComplexCell.ERROR:
            return 28;
        case ComplexCell.NUMBER:
            return 31;
        default:
            return 22;
        }
    }

    @Override
    public ParseNode copy(CopyContext context) {
        return new ConstantNode(value, location);
    }

    @Override
    public boolean equalsNode(ParseNode other) {
        return super.equalsNode(other) && value.equals((com.selnotia.util.Const) ((ConstantNode) other).value);
    }

    @Override
    public void hashInto(CellReference ref) {
        super.hashInto(ref);
        // Numbers hash by their whole part, so 2.5 and 2.7 share a hash. equalsNode still tells
        // them apart.
        ref.mixHash(value.isText() ? String.valueOf(value.text).hashCode() : (int) value.value);
    }

    @Override
    public void emit(Evaluator eval) {
        eval.location = location;
        Operand x = eval.allocFrame();
        // An empty value gives a blank operand, not a copy of the empty cell.
        if (value.isEmpty())
            x.setBlank();
        else
            x.copyFrom(value);
    }

    @Override
    public void unparse(Unparser u) {
        CharBuffer text = u.push();
        switch (value.type) {
        case ComplexCell.TEXT: {
            text.append('"');
            String s = String.valueOf(value.text);
            // Doubles embedded quotes, so a"b is written as "a""b".
            text.append(s.replace("\"", "\"\""));
            text.append('"');
            break;
        }
        case ComplexCell.NUMBER:
            text.append(Evaluator.formatNumber(value.value));
            break;
        case ComplexCell.BOOLEAN:
            // Any nonzero value reads as TRUE.
            text.append(value.value != 0 ? "TRUE" : "FALSE");
            break;
        case ComplexCell.ERROR:
            text.append(Evaluator.errorText(value.getErrorCode()));
            break;
        default:
            break;
        }
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(type);
        // Logicals and errors store their value in one byte. Other kinds write only the type byte.
        switch (value.type) {
        case ComplexCell.TEXT:
            writer.writeString(value.text);
            break;
        case ComplexCell.BOOLEAN:
        case ComplexCell.ERROR:
            writer.writeByte((int) value.value);
            break;
        case ComplexCell.NUMBER:
            writer.writeDouble(value.value);
            break;
        default:
            break;
        }
    }
}
