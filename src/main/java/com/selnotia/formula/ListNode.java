/*
 * Parse node with operator code 16 that stands for count list operands: evaluating, unparsing and
 * binary writing each repeat the single binary union step count - 1 times, so one node matches a
 * chain of unions.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * Joins the count references at the top of the stack into one reference list, as a chain of
 * union operators would.
 */
public class ListNode extends ParseNode {
    /**
     * Number of operands joined; with 0 or 1 every loop runs zero times, and the node emits
     * nothing.
     */
    public int count;

    public ListNode(int count, int id) {
        super((short) 16, id);
        this.count = count;
    }

    @Override
    public ParseNode copy(CopyContext context) {
        // The copy keeps the count and the source location.
        return new ListNode(count, location);
    }

    @Override
    public boolean equalsNode(ParseNode other) {
        // Nodes are equal only when their operand counts also match.
        return super.equalsNode(other) && count == ((ListNode) other).count;
    }

    @Override
    public void emit(Evaluator eval) {
        eval.location = location;
        // Each union joins the two top operands: a, b, c becomes a, (b, c) and then (a, b, c).
        for (int i = 1; i < count; i++)
            eval.union();
    }

    @Override
    public void unparse(Unparser u) {
        for (int i = 1; i < count; i++)
            ParseState.unparseOperator((short) 16, u);
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        for (int i = 1; i < count; i++)
            writer.writeByte(16);
    }
}
