/*
 * Holds a numeric or error constant of a parsed formula and carries it through copying,
 * comparison, hashing, evaluation, unparsing and binary writing. Every step tells an error
 * constant apart by type 28 and otherwise uses value; the writer picks the short 16-bit integer
 * form whenever the value allows it.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * A number constant of a formula (token 31, or 30 for a whole number that fits 16 bits). With
 * token 28 it is an error constant whose code is in code and value.
 */
public class NumberNode extends ParseNode {
    public double value;

    public NumberNode(short type, int id) {
        super(type, id);
    }

    public NumberNode(double value, int id) {
        super((short) 31, id);
        this.value = value;
    }

    @Override
    public ParseNode copy(CopyContext context) {
        // Built with the type constructor so that an error or short-integer token keeps its type;
        // code and value are then copied by hand.
        NumberNode copy = new NumberNode(type, location);
        copy.code = code;
        copy.value = value;
        return copy;
    }

    @Override
    public boolean equalsNode(ParseNode other) {
        return super.equalsNode(other) && value == ((NumberNode) other).value;
    }

    @Override
    public void hashInto(CellReference ref) {
        super.hashInto(ref);
        // Only the integer part is mixed in, so 2.5 and 2.9 hash alike; equalsNode still tells
        // them apart by the exact value.
        ref.mixHash((int) value);
    }

    @Override
    public void emit(Evaluator eval) {
        // Records this token's location on the evaluator before pushing its one result frame.
        eval.location = location;
        Operand x = eval.allocFrame();
        if (getType() == 28)
            x.setError(code);
        else
            x.setNumber(value);
    }

    @Override
    public void unparse(Unparser u) {
        if (getType() == 28)
            u.push().append(Evaluator.errorText(code));
        else if (u.context != null && u.options != null)
            u.context.formatValue(value, u.push(), u.options.style);
        else
            u.push().append(Evaluator.formatNumber(value));
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        if (getType() == 28) {
            writer.writeByte(type);
            writer.writeByte(code);
        } else if (value == Math.rint(value) && value >= 0 && value <= 0xffff) {
            writer.writeByte(30);
            writer.writeWord((int) value);
        } else {
            writer.writeByte(31);
            writer.writeDouble(value);
        }
    }
}
