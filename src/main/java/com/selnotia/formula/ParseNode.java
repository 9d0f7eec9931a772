/*
 * Base class for the tokens of a parsed formula: each token keeps its BIFF code and class, reports
 * what kind of operand it is, and offers hooks that subclasses with positions, sheet ranges or
 * links override (position, setPosition, relativeBits, replaceChild, copy). The evaluator runs the
 * postfix chain token by token through evaluate and emit, the unparser rebuilds text through
 * unparse, and write produces the binary form. Copying goes through copyFor, which calls the
 * subclass's copy and then carries over parentheses, tag and arity; equality and hashing read the
 * same position hooks.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * One token of a parsed formula. Tokens are kept in postfix order, linked through next; type is
 * the token's BIFF code with its class bits, code the operator code of an operator token (the
 * error code of an error constant) and location the id the parser gave it.
 */
public abstract class ParseNode {
    public ParseNode next;
    /**
     * Kept with its class bits; getType strips them and getTokenClass reads them.
     */
    short type;
    /**
     * Starts equal to type; setOpCode changes both together, while setTokenClass changes only
     * type.
     */
    public short code;
    public int location;
    RefInfo sheetRange;
    /**
     * 1 marks a leading token that only anchors a shared formula.
     */
    public int tag;
    /**
     * Argument count given by setArity; copied by copyFor but not compared by equalsNode.
     */
    short arity;
    short parenCount;
    boolean used;

    protected ParseNode(short type, int location) {
        this.type = type;
        this.code = type;
        this.location = location;
    }

    /**
     * The token code without its class bits: codes 0x40 to 0x7f fold onto 0x20 to 0x3f; other
     * codes are returned as they are.
     */
    public static short baseType(short code) {
        // Example: 0x44 gives ((0x44 - 0x20) & 0x1f) + 0x20 = 0x24, and 0x64 also gives 0x24; 0x24
        // itself is below 0x40 and stays as it is.
        return code >= 0x40 && code < 0x80 ? (short) (((code - 0x20) & 0x1f) + 0x20) : code;
    }

    public short getType() {
        return baseType(type);
    }

    public short getOpcode() {
        return type;
    }

    /**
     * The token class: 0x20 reference, 0x40 value, 0x60 array; 0 for operators and constants.
     */
    public int getTokenClass() {
        // Codes below 0x20 have no class; 0x24, 0x44 and 0x64 give 0x20, 0x40 and 0x60.
        return type >= 0x20 ? type & 0x60 : 0;
    }

    public int getId() {
        return location;
    }

    /**
     * Sets the BIFF code the emitter chose; 0 keeps the node's own code.
     */
    public void setOpCode(short opCode) {
        // Both type and code take the new value, which also replaces any class bits set earlier by
        // setTokenClass.
        if (opCode != 0)
            type = code = opCode;
    }

    public void setArity(short arity) {
        this.arity = arity;
    }

    public short getArity() {
        return arity;
    }

    public short getParenCount() {
        return parenCount;
    }

    /**
     * Flag bits this token adds to its formula (see CellReference.recomputeFlags): 1 always
     * recalculated, 0x40 absolute, 0x80 relative and 0xc0 mixed references, 0x100 names and
     * external references, 0x40000 array constants, and the function flags of calls.
     */
    public int getFlags() {
        int flags = 0;
        // Codes 35 and 57 give no flags. abs looks only at the first row and column: first row and
        // column absolute with the last row relative gives 0xc0, all four relative gives 0x80, and
        // none relative gives 0x40.
        if (isReference() && getType() != 35 && getType() != 57) {
            boolean rel = isFirstRowRelative() || isFirstColRelative() || isLastRowRelative() || isLastColRelative();
            boolean abs = !isFirstRowRelative() || !isFirstColRelative();
            flags = rel ? (abs ? 0xc0 : 0x80) : 0x40;
        }
        return flags;
    }

    /**
     * The subset of getFlags that a writer cannot keep: a token carrying one of these bits is
     * replaced when such bits are filtered out.
     */
    public int getClearFlags() {
        // With the flags computed in this class the result is 0, since getFlags here never sets
        // 0x100.
        return getFlags() & 0x100;
    }

    /**
     * The function number of a call token, -1 for every other token.
     */
    public short getFunctionId() {
        return (short) -1;
    }

    public boolean isReference() {
        // Codes 35 and 57 count as references here but are skipped by getFlags and accept.
        switch (getType()) {
        case 35:
        case 36:
        case 37:
        case 44:
        case 45:
        case 57:
        case 58:
        case 59:
            return true;
        default:
            return false;
        }
    }

    public boolean isArea() {
        short type = getType();
        return type == 37 || type == 45 || type == 59;
    }

    public boolean isConstant() {
        short type = getType();
        // 23 is the string constant; 28 to 32 cover the other constants, of which 30 and 31 are
        // the numbers according to isNumberConst.
        return type == 23 || (type >= 28 && type <= 32);
    }

    public boolean isNumberConst() {
        short type = getType();
        return type == 30 || type == 31;
    }

    public boolean isStringConst() {
        return getType() == 23;
    }

    /**
     * The cell position of a reference token. Rows and columns of relative parts hold offsets
     * from the cell that owns the formula. A token without a position reports row and column 0
     * and nothing relative; its setters change nothing.
     */
    public int getFirstRow() {
        return position(0);
    }

    public int getFirstCol() {
        return position(1);
    }

    public int getLastRow() {
        return position(2);
    }

    public int getLastCol() {
        return position(3);
    }

    public void setFirstRow(int row) {
        setPosition(0, row);
    }

    public void setFirstCol(int col) {
        setPosition(1, col);
    }

    public void setLastRow(int row) {
        setPosition(2, row);
    }

    public void setLastCol(int col) {
        setPosition(3, col);
    }

    public boolean isFirstRowRelative() {
        return (relativeBits() & 1) != 0;
    }

    public boolean isFirstColRelative() {
        return (relativeBits() & 2) != 0;
    }

    public boolean isLastRowRelative() {
        return (relativeBits() & 4) != 0;
    }

    public boolean isLastColRelative() {
        return (relativeBits() & 8) != 0;
    }

    /**
     * Coordinate i of the token: 0 first row, 1 first column, 2 last row, 3 last column.
     */
    int position(int i) {
        // No coordinates in this class; a subclass with a position overrides this together with
        // setPosition and relativeBits.
        return 0;
    }

    void setPosition(int i, int value) {
        // a token without a position has nothing to move
    }

    /**
     * Bit 1 first row, 2 first column, 4 last row and 8 last column are relative.
     */
    int relativeBits() {
        return 0;
    }

    /**
     * The sheet range of a 3-D token, null for tokens on the formula's own sheet.
     */
    public RefInfo getSheetRange() {
        return sheetRange;
    }

    public void setSheetRange(RefInfo info) {
        sheetRange = info;
    }

    public RefInfo getRefInfo() {
        return getSheetRange();
    }

    /** The sheet range of this token's copy: the range re-pointed to the context's target book. */
    RefInfo copySheetRange(CopyContext context) {
        // The anonymous RefPtg subclass wraps the range with this token's type so that resolveRef
        // can map it for the context; a token on its own sheet copies as null.
        return sheetRange == null ? null : new RefPtg(sheetRange, type, 0) { }.resolveRef(context);
    }

    /**
     * Reference tokens let the engine adjust them for a move, insert or delete.
     */
    public void accept(FormulaEngine engine) {
        // Codes 35 and 57 are not handed to the engine, so they are never adjusted.
        if (isReference() && getType() != 35 && getType() != 57)
            engine.adjustNode(this);
    }

    /**
     * A copy of this token for the given copy. Links between tokens are set by the caller.
     */
    public abstract ParseNode copy(CopyContext context);

    /**
     * The copy of this token that a copied formula holds: copy, plus what every token keeps
     * (its parentheses, tag and arity).
     */
    public final ParseNode copyFor(CopyContext context) {
        // copy builds a new node through a constructor, which leaves parenCount, tag and arity at
        // zero, so they are set here; next is left for the caller to link.
        ParseNode copied = copy(context);
        copied.parenCount = parenCount;
        copied.tag = tag;
        copied.arity = arity;
        return copied;
    }

    /** Same token, compared through equalsNode. */
    public final boolean sameAs(ParseNode other) {
        return equalsNode(other);
    }

    /** Folds this token into the formula's hash through hashInto. */
    public final void addHash(CellReference ref) {
        hashInto(ref);
    }

    /**
     * True when copying into the context changes this token, for example a reference into
     * another book or to a name that the copy remaps.
     */
    public boolean needsCopy(CopyContext context) {
        // In this class only a 3-D token copied across books needs copying.
        RefInfo info = getSheetRange();
        return info != null && context.isCrossWorkbook();
    }

    /**
     * Called after a token was copied: a reference to old among this token's links now goes to
     * copied.
     */
    public void relink(ParseNode old, ParseNode copied) {
        replaceChild(old, copied);
    }

    /**
     * Replaces a link to op1 held besides next (jump targets, chosen operands) by op2.
     */
    public void replaceChild(ParseNode op1, ParseNode op2) {
        // plain tokens link to others only through next, which the caller relinks
    }

    public boolean equalsNode(ParseNode other) {
        // Compares the class, both codes, the parentheses, the four coordinates and the relative
        // bits, and compares the sheet range by identity; next, location, tag and arity play no
        // part.
        return other != null && getClass() == other.getClass() && type == other.type && code == other.code && parenCount == other.parenCount
                && position(0) == other.position(0) && position(1) == other.position(1)
                && position(2) == other.position(2) && position(3) == other.position(3)
                && relativeBits() == other.relativeBits() && getSheetRange() == other.getSheetRange();
    }

    public void hashInto(CellReference ref) {
        // Type is always mixed in; coordinates and relative bits only for references. All of these
        // are also compared by equalsNode, so equal tokens mix equal values.
        ref.mixHash(type);
        if (isReference()) {
            ref.mixHash(position(0));
            ref.mixHash(position(1));
            ref.mixHash(position(2));
            ref.mixHash(position(3));
            ref.mixHash(relativeBits());
        }
    }

    /**
     * Runs the token: the next token to run is set to next, then the token does its work on the
     * evaluator's stack.
     */
    public void evaluate(Evaluator eval) throws InterruptedException {
        // nextNode is set before emit, so an emit that changes it decides what runs next.
        eval.nextNode = next;
        emit(eval);
    }

    /**
     * The token's work on the operand stack. Operator tokens apply their operator.
     */
    public void emit(Evaluator eval) throws InterruptedException {
        // Records which token the evaluator is on before any operator runs.
        eval.location = location;
        if (isOperator())
            eval.applyOperator(getType());
    }

    /** Operator tokens have BIFF codes 3 to 22; control tokens (25) and others do no work. */
    public boolean isOperator() {
        short t = getType();
        return t >= 3 && t <= 22;
    }

    /**
     * Takes the token class (0x20, 0x40 or 0x60) from the given code.
     */
    public void setTokenClass(short tokenClass) {
        // Only codes of 0x20 and above take a class, and a class of 0 is ignored; type 0x24 given
        // 0x40 becomes 0x44, and code is left unchanged.
        if (type >= 0x20 && (tokenClass & 0x60) != 0)
            type = (short) ((type & ~0x60) | (tokenClass & 0x60));
    }

    /**
     * Appends the token's text: it takes its operands from the unparser's buffer stack and
     * leaves its own text there.
     */
    public void unparse(Unparser unparser) {
        if (isOperator())
            ParseState.unparseOperator(getType(), unparser);
    }

    /**
     * Writes the token in BIFF form.
     */
    public void write(FormulaBinaryCodec writer) {
        // Only the code byte, including its class bits.
        writer.writeByte(type);
    }

    /** Marks the token, and the sheet range a 3-D reference points to, as used. */
    public void setUsed() {
        used = true;
        if (sheetRange != null)
            sheetRange.setUsed();
    }
}
