/*
 * Builds the operator table once, in a static block: each entry gets a code, an optimiser number,
 * a precedence and a symbol, and the entries are chained through next from first and indexed by
 * code for forCode. The unparser uses the table through unparseOperator to turn operand texts on
 * its buffer stack into operator text.
 */
package com.selnotia.formula;

import com.selnotia.util.CharBuffer;

/**
 * An operator of the formula language: its BIFF code, its precedence level for the parser
 * (1 binds tightest, 9 loosest), its written symbol and how it takes its operands. All
 * operators form one list, starting at first, that the parser tries in order, so longer symbols
 * come before their prefixes.
 */
public final class ParseState {
    /** BIFF operator code. */
    public final short code;
    /** Operator number the optimising emitter switches on. */
    public final short op;
    public final int precedence;
    /** A prefix operator, such as the sign in -A1. */
    public final boolean unary;
    /** A suffix operator, such as the percent sign. */
    public final boolean postfix;
    /** The result is a reference (range, intersection, union). */
    public final boolean refResult;
    /**
     * Characters the parser matches and the unparser writes.
     */
    public final char[] symbol;
    public ParseState next;

    public static final ParseState first;
    /**
     * Indexed by code, so a size of 23 covers codes 0 to 22; codes 21 and 22 have no entry.
     */
    private static final ParseState[] byCode = new ParseState[23];

    private ParseState(int code, int op, int precedence, boolean unary, boolean postfix, boolean refResult, String symbol) {
        this.code = (short) code;
        this.op = (short) op;
        this.precedence = precedence;
        this.unary = unary;
        this.postfix = postfix;
        this.refResult = refResult;
        this.symbol = symbol.toCharArray();
    }

    static {
        // Order matters: "<=", ">=" and "<>" come before "<" and ">" so the longer symbol is tried
        // first, and binary minus and plus come before their unary forms. In the last six entries
        // op differs from code.
        ParseState[] list = {
            new ParseState(10, 10, 9, false, false, false, "<="),
            new ParseState(12, 12, 9, false, false, false, ">="),
            new ParseState(14, 14, 9, false, false, false, "<>"),
            new ParseState(9, 9, 9, false, false, false, "<"),
            new ParseState(13, 13, 9, false, false, false, ">"),
            new ParseState(11, 11, 9, false, false, false, "="),
            new ParseState(8, 8, 8, false, false, false, "&"),
            new ParseState(3, 3, 7, false, false, false, "+"),
            new ParseState(4, 4, 7, false, false, false, "-"),
            new ParseState(5, 5, 6, false, false, false, "*"),
            new ParseState(6, 6, 6, false, false, false, "/"),
            new ParseState(7, 7, 5, false, false, false, "^"),
            new ParseState(20, 16, 4, false, true, false, "%"),
            new ParseState(19, 15, 3, true, false, false, "-"),
            new ParseState(18, 17, 3, true, false, false, "+"),
            new ParseState(16, 18, 2, false, false, true, ","),
            new ParseState(15, 19, 2, false, false, true, " "),
            new ParseState(17, 20, 1, false, false, true, ":"),
        };
        for (int i = 0; i < list.length; i++) {
            if (i + 1 < list.length)
                list[i].next = list[i + 1];
            // Every code in the list is distinct, so each gets its own slot; the check keeps the
            // first entry should a code repeat.
            if (byCode[list[i].code] == null)
                byCode[list[i].code] = list[i];
        }
        first = list[0];
    }

    /** The operator with the given BIFF code, null for a code that is no operator. */
    public static ParseState forCode(short code) {
        // Negative codes and codes past 22 give null instead of an out-of-range index.
        return code >= 0 && code < byCode.length ? byCode[code] : null;
    }

    /** Number of operands the operator takes from the stack. */
    public int operandCount() {
        return unary || postfix ? 1 : 2;
    }

    /**
     * Replaces the texts of the operator's operands at the top of the unparser's buffer stack by
     * the text of the operation. Code 21 puts parentheses around the top text and code 22 (an
     * omitted argument) pushes an empty text.
     */
    public static void unparseOperator(short code, Unparser u) {
        // An omitted argument pushes a new, emptied buffer.
        if (code == 22) {
            u.push().clear();
            return;
        }
        if (code == 21) {
            // The parentheses wrap the top text in place, and the stack depth stays the same.
            CharBuffer text = u.buffers[u.top];
            text.insert('(', 0);
            text.append(')');
            return;
        }
        ParseState state = forCode(code);
        // Codes with no table entry, such as 0 to 2, are rejected.
        if (state == null)
            throw new IllegalArgumentException("operator " + code);
        if (state.unary) {
            // Example: "A1" with unary minus becomes "-A1"; a postfix percent would instead turn
            // it into "A1%".
            u.buffers[u.top].insert(new String(state.symbol), 0);
        } else if (state.postfix) {
            u.buffers[u.top].appendChars(state.symbol, 0, state.symbol.length);
        } else {
            // A binary operator pops the right text and appends it to the left: "A1" and "B1" with
            // + leave "A1+B1" one level lower on the stack.
            CharBuffer right = u.buffers[u.top--];
            CharBuffer left = u.buffers[u.top];
            // Union uses the unparser's separator rather than the comma in the table.
            if (code == 16)
                left.append(u.unionSeparator);
            else
                left.appendChars(state.symbol, 0, state.symbol.length);
            left.appendBuffer(right);
        }
    }
}
