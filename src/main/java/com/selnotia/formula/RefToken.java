/*
 * Book-level defined name in a formula. emit reads the name record's current value and pushes it
 * as a formula when it is a CellReference; otherwise, and also when name is null, it pushes error
 * 5. Equality and hashing use the record's identity, so two tokens match only when they point at
 * the same NameRecord object.
 */
package com.selnotia.formula;

import com.selnotia.ss.CellValue;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.NameRecord;

/**
 * A defined name of the formula's book used in a formula (token 35). It evaluates to what the
 * name's formula gives, a reference or a value.
 */
public class RefToken extends ParseNode {
    public NameRecord name;

    public RefToken(NameRecord name, short type, int id) {
        super(type, id);
        this.name = name;
    }

    @Override
    public ParseNode copy(CopyContext context) {
        return new RefToken(name, type, location);
    }

    @Override
    public int getFlags() {
        return 0x100;
    }

    @Override
    public boolean equalsNode(ParseNode other) {
        return super.equalsNode(other) && name == ((RefToken) other).name;
    }

    @Override
    public void hashInto(CellReference ref) {
        super.hashInto(ref);
        ref.mixHash(name != null ? System.identityHashCode(name) : 0);
    }

    @Override
    public void emit(Evaluator eval) throws InterruptedException {
        eval.location = location;
        CellValue value = name != null ? name.getValue() : null;
        if (!(value instanceof CellReference))
            eval.allocFrame().setError((short) 5);
        else
            eval.pushFormula((CellReference) value);
    }

    @Override
    public void unparse(Unparser u) {
        u.push().append(name != null ? name.getName() : "#NAME?");
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(type);
        // The name's index is written plus one.
        writer.writeInt(writer.nameIndexOf(name) + 1);
    }
}
