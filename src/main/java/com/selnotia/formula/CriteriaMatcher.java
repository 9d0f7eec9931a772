/*
 * Holds one parsed criterion as an operator, a value kind and the value, then tests cells against
 * it. setCriteria must come before matches. Each setCriteria call resets the operator and flags,
 * so one matcher can be reused for the next criterion. The kind constants are used both for the
 * criterion and for the cell being tested.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;

/**
 * Tests cells against one criterion of SUMIF, COUNTIF and their multi-range forms: a value, or
 * text starting with a comparison (=, <>, <, <=, >, >=) followed by a number, a logical, an
 * error or text with the wildcards ? and * (~ quotes the next character).
 */
public class CriteriaMatcher {

    private static final int EQ = 0;
    private static final int NE = 1;
    private static final int LT = 2;
    private static final int LE = 3;
    private static final int GT = 4;
    private static final int GE = 5;

    private static final int EMPTY = 0;
    private static final int NUMBER = 1;
    private static final int TEXT = 2;
    private static final int LOGICAL = 3;
    private static final int ERROR = 4;

    /**
     * An error's code is its index here plus one. For example, "#DIV/0!" reads as 2.
     */
    private static final String[] ERRORS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

    private int op;
    private int kind;
    private double number;
    private String text;
    private boolean wild;
    /** True when the criterion was written as empty text, which matches blank cells and "". */
    private boolean emptyText;

    /**
     * Reads the criterion from a value: numbers, logicals and errors match equal values, text is
     * parsed for a leading comparison.
     */
    public void setCriteria(ComplexCell c) {
        op = EQ;
        wild = false;
        emptyText = false;
        // A blank criterion becomes the number 0.
        if (FunctionPack.blank(c)) {
            // an empty criterion cell counts as 0
            kind = NUMBER;
            number = 0.0;
        } else if (c.isNumber()) {
            kind = NUMBER;
            number = c.value;
        } else if (c.isBoolean()) {
            kind = LOGICAL;
            number = c.value != 0.0 ? 1.0 : 0.0;
        } else if (c.isError()) {
            kind = ERROR;
            number = c.getError();
        } else
            setCriteria(FunctionPack.str(c));
    }

    public void setCriteria(String s) {
        op = EQ;
        wild = false;
        emptyText = s.isEmpty();
        int skip = 0;
        // Two-character operators are checked before the one-character ones, so "<=5" reads as LE
        // 5, not LT "=5".
        if (s.startsWith("<>")) {
            op = NE;
            skip = 2;
        } else if (s.startsWith("<=")) {
            op = LE;
            skip = 2;
        } else if (s.startsWith(">=")) {
            op = GE;
            skip = 2;
        } else if (s.startsWith("=")) {
            skip = 1;
        } else if (s.startsWith("<")) {
            op = LT;
            skip = 1;
        } else if (s.startsWith(">")) {
            op = GT;
            skip = 1;
        }
        String rest = s.substring(skip);
        // A bare operator such as "=" or "<>", or the empty string, leaves kind EMPTY. Only the
        // empty string also sets emptyText.
        if (rest.isEmpty()) {
            kind = EMPTY;
            return;
        }
        // A number in the text is tried first, so ">10" compares as the number 10.
        double v = AdditionalFunction.parseValue(rest);
        if (!Double.isNaN(v)) {
            kind = NUMBER;
            number = v;
            return;
        }
        if (rest.equalsIgnoreCase("TRUE") || rest.equalsIgnoreCase("FALSE")) {
            kind = LOGICAL;
            number = rest.equalsIgnoreCase("TRUE") ? 1.0 : 0.0;
            return;
        }
        for (int i = 0; i < ERRORS.length; i++)
            if (rest.equalsIgnoreCase(ERRORS[i])) {
                kind = ERROR;
                number = i + 1;
                return;
            }
        kind = TEXT;
        text = rest;
        // Wildcards count only for = and <>. Ordered comparisons treat * and ? as plain
        // characters.
        wild = (op == EQ || op == NE) && (rest.indexOf('*') >= 0 || rest.indexOf('?') >= 0 || rest.indexOf('~') >= 0);
    }

    public boolean matches(ComplexCell cell) {
        return matches(cell, false);
    }

    /**
     * With literal set, ? and * in text criteria are plain characters.
     */
    public boolean matches(ComplexCell cell, boolean literal) {
        boolean blank = FunctionPack.blank(cell);
        if (kind == EMPTY) {
            // "=" matches blank cells, "<>" every cell that is not blank
            boolean isEmptyValue = blank || (cell.isText() && FunctionPack.str(cell).isEmpty());
            // A bare "=" matches only blank cells, while an empty criterion also matches empty
            // text. Any ordering operator matches nothing here.
            if (op == EQ)
                return emptyText ? isEmptyValue : blank;
            if (op == NE)
                return !blank;
            return false;
        }
        // A blank cell passes only a not-equal criterion.
        if (blank)
            return op == NE;
        int cellKind = cell.isNumber() ? NUMBER : cell.isText() ? TEXT : cell.isBoolean() ? LOGICAL : cell.isError() ? ERROR : EMPTY;
        // For example, criterion 5 matches the text "5", and "<>5" rejects it.
        if (kind == NUMBER && cellKind == TEXT && (op == EQ || op == NE)) {
            // text that reads as the number counts as equal
            double v = AdditionalFunction.parseValue(FunctionPack.str(cell));
            boolean eq = !Double.isNaN(v) && v == number;
            return op == EQ ? eq : !eq;
        }
        // A cell of another kind fails everything but not-equal.
        if (cellKind != kind)
            return op == NE;
        int cmp;
        if (kind == TEXT) {
            String s = FunctionPack.str(cell);
            if (wild && !literal) {
                // Matches the whole cell text against the pattern, ignoring case.
                boolean m = AdditionalFunction.matchAt(text, 0, s, 0, true) >= 0;
                return op == EQ ? m : !m;
            }
            // Text compares ignoring case, so ">b" matches "C".
            cmp = s.compareToIgnoreCase(text);
        } else if (kind == ERROR)
            cmp = cell.getError() == (short) number ? 0 : 1;
        else
            cmp = cell.value < number ? -1 : cell.value > number ? 1 : 0;
        switch (op) {
            case EQ:
                return cmp == 0;
            case NE:
                return cmp != 0;
            case LT:
                return kind != ERROR && cmp < 0;
            case LE:
                return kind != ERROR && cmp <= 0;
            case GT:
                return kind != ERROR && cmp > 0;
            default:
                return kind != ERROR && cmp >= 0;
        }
    }

    /**
     * Bit 1 of options asks for literal matching of ? and *.
     */
    public boolean matches(ComplexCell cell, int options) {
        // Other bits of options are ignored here.
        return matches(cell, (options & 1) != 0);
    }
}
