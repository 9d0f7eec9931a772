/*
 * Wraps a nested formula, so the outer token list treats it as one reference token. Evaluation,
 * text, equality and hashing all go through the body's own tokens.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * A sub-expression kept as a formula of its own (a reference expression that the binary
 * form stores with its size in front). It evaluates to what its tokens give and is written as
 * their text.
 */
public class CompoundNode extends ParseNode {
    public CellReference body;

    public CompoundNode(CellReference body, int id) {
        super((short) 41, id);
        this.body = body;
    }

    @Override
    public ParseNode copy(CopyContext context) {
        return new CompoundNode(body.copyFor(context), location);
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public int getFlags() {
        // Flags come from all of the body's tokens, so the wrapper reports what its contents need.
        return CellReference.combineFlags(body.head);
    }

    @Override
    public boolean equalsNode(ParseNode other) {
        // The cast is safe once super.equalsNode has passed, since that compares the token types.
        return super.equalsNode(other) && body.sameAs(((CompoundNode) other).body);
    }

    @Override
    public void hashInto(CellReference ref) {
        super.hashInto(ref);
        ref.mixHash(body.hashCode());
    }

    @Override
    public void emit(Evaluator eval) throws InterruptedException {
        eval.location = location;
        eval.pushFormula(body);
    }

    @Override
    public void unparse(Unparser u) {
        for (ParseNode node = body.head; node != null; node = node.next) {
            u.prepareNext();
            node.unparse(u);
            // Closes the parentheses recorded on each token, using the parenthesis operator 21.
            for (int i = node.parenCount; i > 0; i--)
                ParseState.unparseOperator((short) 21, u);
        }
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(type);
        int sizeAt = writer.pos;
        // Writes a two-byte placeholder and patches it after the body, because the size is known
        // only then.
        writer.writeWord(0);
        int start = writer.pos;
        for (ParseNode node = body.head; node != null; node = node.next) {
            node.write(writer);
            writer.writeNode(node.next);
        }
        int size = writer.pos - start;
        // The size is stored low byte first.
        writer.data[sizeAt] = (byte) size;
        writer.data[sizeAt + 1] = (byte) (size >> 8);
    }
}
