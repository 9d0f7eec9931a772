/*
 * Builds a linked chain of parse tokens in postfix order and turns it into a CellReference through
 * build(). Every append goes through emitNode, which advances the static stack depth and feeds the
 * open IF and CHOOSE records kept in branches: the argument starts and the false-branch target are
 * captured from whichever token is appended next. The parser must call emitIfJump or
 * emitChooseJump after the condition or index, emitArgSeparator after each later argument, and
 * then the IF or CHOOSE function call, which closes the innermost open record. begin resets all of
 * this state, and build calls it again so that one emitter can be reused.
 */
package com.selnotia.formula;

import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

import java.util.ArrayList;

/**
 * Builds the token chain of a formula, in postfix order, for the parsers and the engine. It
 * keeps the static depth of the operand stack and wires the jumps of IF and CHOOSE. build()
 * returns the finished formula and leaves the emitter ready for the next one.
 */
public class OpEmitter {
    /** The IF or CHOOSE whose arguments are being emitted. */
    private static final class Branch {
        /**
         * The jump token emitted after the condition or index; for CHOOSE it is the ChooseOperand
         * that receives the start list.
         */
        final ReferenceOperand head;
        /**
         * Stack depth with the condition or index on top, handed to the call so that it knows
         * where the branch's operands begin.
         */
        final int condDepth;
        /**
         * The goto tokens that end the arguments; closeBranch points all of them at the call.
         */
        final ArrayList<ReferenceOperand> gotos = new ArrayList<ReferenceOperand>();
        /**
         * For CHOOSE, the first token of each value argument, in argument order.
         */
        final ArrayList<ParseNode> starts = new ArrayList<ParseNode>();
        /**
         * Set while the next appended token is to start a CHOOSE argument.
         */
        boolean awaitingStart;
        ConditionOperand condition;
        /**
         * Set after the goto that ends an IF's true argument: the next token starts the false
         * argument and becomes the condition's jump target.
         */
        boolean awaitingFalse;

        Branch(ReferenceOperand head, int condDepth) {
            this.head = head;
            this.condDepth = condDepth;
        }
    }

    protected final FormulaEngine engine;
    public OpEmitter nextFree;
    protected ParseNode head;
    protected ParseNode tail;
    /** Static depth of the operand stack after the last token. */
    protected int depth;
    /** Emit plain tokens only, without the fused forms of an optimising emitter. */
    protected boolean direct;
    protected boolean arrayMode;
    private boolean volatileFlag;
    private int extraFlags;
    private boolean shared;
    private final ArrayList<Branch> branches = new ArrayList<Branch>();

    public OpEmitter(FormulaEngine engine) {
        this.engine = engine;
    }

    /** Starts a new formula. */
    public void begin(boolean direct) {
        begin(direct, false);
    }

    /**
     * Starts a new formula; shared marks the formula of a shared-formula record, whose relative
     * references are kept as offsets.
     */
    public void begin(boolean direct, boolean shared) {
        // Drops any half-built chain and every open IF or CHOOSE record, so that no jump of an
        // earlier formula can reach the new one.
        head = tail = null;
        depth = 0;
        this.direct = direct;
        this.shared = shared;
        arrayMode = false;
        volatileFlag = false;
        extraFlags = 0;
        branches.clear();
    }

    public void setArrayMode(boolean arrayMode) {
        this.arrayMode = arrayMode;
    }

    /** Marks the formula as one that is recalculated on every calculation. */
    public void pushVolatile() {
        volatileFlag = true;
    }

    /** Marks the formula being built as an array formula. */
    public void finish() {
        extraFlags |= 0x8000;
    }

    /**
     * Returns the finished formula and starts a new, empty one.
     */
    public CellReference build() {
        CellReference formula = new CellReference();
        formula.head = head;
        // The flags combine those derived from the tokens, 0x8000 when finish() marked an array
        // formula, and 1 for a volatile formula.
        formula.setFlags(CellReference.combineFlags(head) | extraFlags | (volatileFlag ? 1 : 0));
        // The reset keeps direct but clears shared, so a shared formula needs begin(direct, true)
        // again before the next one.
        begin(direct, false);
        return formula;
    }

    // ---- chain editing ----

    /**
     * Appends a token; stackDelta is the change of the operand stack depth it causes.
     */
    protected void emitNode(ParseNode node, int stackDelta) {
        if (tail == null)
            head = node;
        else
            tail.next = node;
        tail = node;
        depth += stackDelta;
        // Every open record is checked, innermost first; a record that awaits nothing is left
        // unaffected.
        for (int i = branches.size(); --i >= 0;) {
            Branch branch = branches.get(i);
            // The first token of a CHOOSE argument is stored as its start whatever kind of token
            // it is; after the last argument this is the call itself, which closeBranch drops
            // again.
            if (branch.awaitingStart) {
                branch.starts.add(node);
                branch.awaitingStart = false;
            }
            // The first token after the goto that closes the true argument becomes the condition's
            // jump target, which is where evaluation goes when the condition is false.
            if (branch.awaitingFalse && branch.condition != null && node != branch.gotos.get(0)) {
                branch.condition.jump = node;
                branch.awaitingFalse = false;
            }
        }
    }

    /**
     * Puts replacement in the place of node in the chain; links of other tokens to node move to
     * replacement. Parentheses around node are not taken over: a replacement that fuses node with
     * the operator after it would otherwise put them around the whole operation.
     */
    protected void replaceNode(ParseNode node, ParseNode replacement) {
        // Order matters: replacement takes over node's successor before the chain is searched, so
        // the predecessor found below links to a token that already continues the chain.
        replacement.next = node.next;
        if (head == node)
            head = replacement;
        for (ParseNode p = head; p != null; p = p.next) {
            if (p.next == node)
                p.next = replacement;
            // Links held inside tokens to their operands are redirected as well.
            p.replaceChild(node, replacement);
        }
        // Branch starts are updated too, so that a CHOOSE never records a token that has left the
        // chain.
        for (Branch branch : branches) {
            for (int i = 0; i < branch.starts.size(); i++)
                if (branch.starts.get(i) == node)
                    branch.starts.set(i, replacement);
        }
        if (tail == node)
            tail = replacement;
    }

    /**
     * Puts node in the place of before (a reference that became invalid) in the chain that starts
     * at head; returns the new head.
     */
    public static ParseNode insertBefore(ParseNode head, ParseNode before, ParseNode node) {
        // node takes over before's successor, so before drops out: A→B→C with before B gives
        // A→node→C. A null before puts node at the end of the chain.
        node.next = before == null ? null : before.next;
        if (head == before || head == null)
            return node;
        ParseNode p = head;
        while (p.next != null && p.next != before)
            p = p.next;
        p.next = node;
        return head;
    }

    // ---- codes ----

    /**
     * The code to set on an operator token: 0 when the token's own code is right, otherwise the
     * operator's BIFF code (unary plus shares its token class with parentheses).
     */
    protected short operatorCode(ParseState context) {
        // Returns context.code only when it is 18; every other operator keeps the code its token
        // type already gives.
        return context.code == 18 ? context.code : 0;
    }

    /**
     * The code to set on a function token: 0 for a call with the function's fixed argument
     * count, 34 (a call with an explicit count) otherwise.
     */
    protected short functionCode(BuiltinFunc func, int argCount) {
        // For example, a function that takes exactly two arguments gives 0 for a two-argument
        // call, while one that takes one to three arguments gives 34 for every call.
        return func.m_nMinArgs == func.maxArgs && argCount == func.m_nMinArgs ? 0 : (short) 34;
    }

    /** True for a cell reference taken as a value (token class 0x40). */
    protected static boolean isValueOperand(short type) {
        return (type & 0x60) == 0x40 && ParseNode.baseType(type) == 36;
    }

    /**
     * Called after a token was emitted through emitToken, with its stack effect.
     */
    protected void onNodeAdded(ParseNode token, short arity) {
        // A hook run only by emitToken and not by the other emit methods; the base version records
        // the stack effect on the token.
        token.setArity(arity);
    }

    // ---- operands ----

    public void emitToken(ParseNode node, int stackDelta) {
        emitNode(node, stackDelta);
        onNodeAdded(node, (short) stackDelta);
    }

    public void emitConstant(ComplexCell value, int id) {
        // Numbers become NumberNode so that they can be written in the numeric token forms; any
        // other value is kept as a ConstantNode.
        if (value.isNumber())
            emitNode(new NumberNode(value.value, id), 1);
        else
            emitNode(new ConstantNode(value, id), 1);
    }

    /** An integer constant read from a token stream. */
    public void emitSpecial(short code, int value, int id) {
        // The value is stored as a double, and type and code are both set to 30, the short integer
        // form.
        NumberNode node = new NumberNode(value, id);
        node.type = node.code = 30;
        emitNode(node, 1);
    }

    protected void emitSimple(short type, int id, int stackDelta) {
        emitNode(new OperatorNode(type, id), stackDelta);
    }

    public void emitMissingArg(short type, int id, int stackDelta) {
        emitSimple(type, id, stackDelta);
    }

    /** The last token was written in parentheses. */
    public void emitParentheses() {
        // Each call adds one level, so calling it twice after x, for ((x)), gives parenCount 2;
        // with no token yet the call does nothing.
        if (tail != null)
            tail.parenCount++;
    }

    public void emitArray(CellGrid values, boolean copy, short code, int id) {
        emitNode(new ArrayConstant(values, copy, code, id), 1);
    }

    public void emitCellRef(int row, int col, boolean rowRelative, boolean colRelative, short code, int id) {
        // The parser supplies relative flags while the reference is stored with absolute ones,
        // hence the inversion.
        emitReference(row, col, !rowRelative, !colRelative, code, id);
    }

    protected void emitReference(int row, int col, boolean isAbsRow, boolean isAbsCol, short type, int id) {
        RefNode node = new RefNode(type, id);
        node.setPosition(row, col, isAbsRow, isAbsCol);
        emitNode(node, 1);
    }

    public void emitAreaRef(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, short code, int id) {
        AreaNode node = new AreaNode(code, id);
        node.setArea(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative);
        emitNode(node, 1);
    }

    public void emitExternalCellRef(RefInfo info, int row, int col, boolean rowRelative, boolean colRelative, short code,
            int id) {
        RefNode node = new RefNode(code, id);
        node.setPosition(row, col, !rowRelative, !colRelative);
        node.sheetRange = info;
        emitNode(node, 1);
    }

    public void emitExternalAreaRef(RefInfo info, int row1, int col1, int row2, int col2, boolean row1Relative,
            boolean col1Relative, boolean row2Relative, boolean col2Relative, short code, int id) {
        AreaNode node = new AreaNode(code, id);
        node.setArea(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative);
        node.sheetRange = info;
        emitNode(node, 1);
    }

    /**
     * A reference to part of a table: it is kept as the block of cells it stands for.
     */
    public void emitTableRef(RefInfo info, int tableId, int itemType, int firstColumn, int lastColumn, int rowOption,
            int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative, boolean row2Relative,
            boolean col2Relative, short code, int id) {
        emitExternalAreaRef(info, row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, code, id);
    }

    // ---- operators and functions ----

    protected void emitOperator(ParseState context, int id) {
        OperatorNode node = new OperatorNode(context.code, id);
        node.setOpCode(operatorCode(context));
        // An operator pops its operands and pushes one result, so a binary operator lowers the
        // depth by 1 and a unary one leaves it unchanged.
        emitNode(node, 1 - context.operandCount());
    }

    /**
     * A call with the function's fixed number of arguments.
     */
    protected void emitFunction(int fnNum, short code, int id) {
        BuiltinFunc func = BuiltinFunc.getFunc(fnNum);
        FuncNode node = new FuncNode(func, (short) 33, id);
        node.setArity((short) func.m_nMinArgs);
        node.setTokenClass(code);
        // A call with three fixed arguments pops three and pushes one, a change of -2; a function
        // with no arguments raises the depth by 1.
        emitNode(node, 1 - func.m_nMinArgs);
        // Every call passes through closeBranch, but only IF and CHOOSE close an open record.
        closeBranch(node, func.m_nMinArgs);
    }

    /**
     * A call with an explicit argument count.
     */
    public void emitVarFunction(int fnNum, int argCount, short code, int id) {
        BuiltinFunc func = BuiltinFunc.getFunc(fnNum);
        FuncNode node = new FuncNode(func, (short) 34, id);
        node.setArity((short) argCount);
        node.setTokenClass(code);
        emitNode(node, 1 - argCount);
        closeBranch(node, argCount);
    }

    /**
     * After the condition of an IF: the condition decides which argument is evaluated.
     */
    public void emitIfJump() {
        ConditionOperand cond = new ConditionOperand();
        // condDepth is the depth with the condition on the stack; the jump token itself changes
        // nothing, as it is appended with stack effect 0.
        Branch branch = new Branch(cond, depth);
        branch.condition = cond;
        emitNode(cond, 0);
        branches.add(branch);
    }

    /**
     * After the index of a CHOOSE: the index decides which argument is evaluated.
     */
    public void emitChooseJump() {
        ChooseOperand choose = new ChooseOperand();
        choose.index = ReferenceOperand.NO_JUMP;
        Branch branch = new Branch(choose, depth);
        emitNode(choose, 0);
        branches.add(branch);
        // awaitingStart is set only after the jump has been appended, so that the first token of
        // the first value, and not the jump itself, becomes start 0.
        branch.awaitingStart = true;
    }

    /**
     * After an argument of IF or CHOOSE other than the first: evaluation continues after the
     * call.
     */
    public void emitArgSeparator() {
        // Outside any IF or CHOOSE a separator emits nothing.
        if (branches.isEmpty())
            return;
        Branch branch = branches.get(branches.size() - 1);
        ReferenceOperand jump = new ReferenceOperand();
        emitNode(jump, 0);
        branch.gotos.add(jump);
        // For IF only the first goto matters, since the token after it begins the false argument;
        // a later goto, after the false argument, only joins the list that closeBranch points at
        // the call.
        if (branch.condition != null) {
            if (branch.gotos.size() == 1)
                branch.awaitingFalse = true;
        } else
            branch.awaitingStart = true;
    }

    /**
     * Completes the jumps of the IF or CHOOSE that the call closes: every branch ends at the
     * call, which collapses the operands that the taken branch left.
     */
    private void closeBranch(FuncNode call, int argCount) {
        short fn = call.getFunctionId();
        // Any other function, or an IF or CHOOSE with no open record, leaves the records alone.
        if (fn != BuiltinFunc.eIf && fn != BuiltinFunc.eChoose || branches.isEmpty())
            return;
        // The innermost record is closed, which matches the call because nested calls are closed
        // before the outer one.
        Branch branch = branches.remove(branches.size() - 1);
        for (ReferenceOperand jump : branch.gotos)
            jump.jump = call;
        call.condDepth = branch.condDepth;
        if (branch.condition != null) {
            // An IF without a false argument: a false condition jumps straight to the call.
            if (branch.condition.jump == null)
                branch.condition.jump = call;
            // skipNext is true exactly when a false argument was given, that is, with more than
            // two arguments.
            branch.condition.skipNext = argCount > 2;
        } else {
            ChooseOperand choose = (ChooseOperand) branch.head;
            // the jump after the last value leaves the call itself waiting as a start
            branch.starts.remove(call);
            // Example: CHOOSE(i, a, b) records the starts [a, b, call]; removing the call leaves
            // the two value starts in argument order.
            choose.operands = branch.starts.toArray(new ParseNode[0]);
            choose.jump = call;
        }
    }
}
