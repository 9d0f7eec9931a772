/*
 * Runs formula tokens over a growable stack of reusable Operand slots. runTokens steps through
 * parse nodes that push operands and call the operators and callFunction, which leave their result
 * in the lowest slot they used. evaluateFormula saves and restores the position, base and mode
 * around each run, so reading a dirty cell can calculate it through evaluateCell in the middle of
 * another formula. evaluateCell writes the value into the cell, marks it in progress to cut
 * cycles, and reports changes to bookState. run walks a chain of formula cells, calculating those
 * below minCalcLevel, and can resume after an interruption.
 */
package com.selnotia.formula;

import com.selnotia.AddinFuncContext;
import com.selnotia.ss.Cell;
import com.selnotia.ss.ResultSink;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Runs the tokens of formulas over a stack of operands: the operators, the function calls, the
 * reading of cell values (calculating formula cells that are not up to date first) and the
 * calculation of the formula cells of a chain.
 */
public class Evaluator extends FunctionContext implements AddinFuncContext {

    /**
     * Where the result of evaluateFormula goes.
     */
    public static final class Holder {
        /**
         * The operand that receives a formula's value; each nested run gets its own holder, so an
         * inner result never overwrites an outer one.
         */
        public final Operand result;

        Holder(Operand result) {
            this.result = result;
        }
    }

    /**
     * Stored in the add-in operand's type before the call, so that a type still equal to it
     * afterwards shows that no result was set.
     */
    private static final byte PENDING = -1;

    final FormulaEngine engine;
    public final CalcSettings context;
    public Evaluator nextFree;
    public Recalculator bookState;

    /**
     * Slots are created once with their stack positions and reused: a push resets a slot rather
     * than allocating, and a pop leaves the value in place until the slot is pushed again.
     */
    public Operand[] stack;
    public Operand top;
    /** Stack position just below the first operand of the formula being run. */
    int base;
    public ParseNode nextNode;
    /** The next token of a Ptg chain, and the token a Ptg chain resumes at after a jump. */
    public Ptg nextPtg, resumePtg;
    public int location;

    public Workbook book;
    public WorksheetImpl sheet;
    public int row, col;
    public ResultSink sink;
    /**
     * During an add-in call it is the function's own operand, so the set*Result methods write
     * there; otherwise it is emptyResult.
     */
    public Operand result;
    public final Operand emptyResult;
    public final Holder defaultHolder;
    public Holder activeHolder;
    /** Number of arguments of the add-in call that runs. */
    public int argCount;
    int argBase;
    /** Cell references are taken as arrays, as in an array formula. */
    public boolean arrayMode;

    public int calcLevel;
    public int minCalcLevel;
    public short phase;
    public boolean showProgress;
    public boolean trace;
    /** The formula cell where run starts or resumes. */
    public FormulaCell currentFormula;
    int depth;
    private final java.util.Random random = new java.util.Random();

    public Evaluator(FormulaEngine engine) {
        this.engine = engine;
        this.context = new CalcSettings(engine != null ? engine.threadContext : null);
        stack = new Operand[32];
        for (int i = 0; i < stack.length; i++)
            stack[i] = new Operand(this, i);
        top = stack[0];
        emptyResult = new Operand(this, -1);
        defaultHolder = new Holder(new Operand(this, -1));
        activeHolder = defaultHolder;
        result = emptyResult;
    }

    /** Clears everything a run left behind, so the evaluator can go back to the pool. */
    public void reset() {
        // Only the slots up to the current top are reset; higher slots are reset when they are
        // pushed again.
        for (int i = 0; i <= top.stackPos; i++)
            stack[i].resetValue();
        top = stack[0];
        base = 0;
        nextNode = null;
        sheet = null;
        book = null;
        sink = null;
        row = col = 0;
        result = emptyResult;
        activeHolder = defaultHolder;
        currentFormula = null;
        arrayMode = false;
        trace = false;
        depth = 0;
    }

    // ---- operand stack ----

    /** Pushes an empty operand and returns it. */
    public Operand allocFrame() {
        int pos = top.stackPos + 1;
        // Grows before the last slot is used, so one spare slot always stays above the top. With
        // 32 slots, pushing position 31 doubles the stack to 64.
        if (pos + 1 >= stack.length) {
            Operand[] grown = new Operand[stack.length * 2];
            System.arraycopy(stack, 0, grown, 0, stack.length);
            for (int i = stack.length; i < grown.length; i++)
                grown[i] = new Operand(this, i);
            stack = grown;
        }
        top = stack[pos];
        top.resetValue();
        return top;
    }

    public Operand popFrame() {
        Operand popped = top;
        // The bottom slot is never popped, so top always stays a valid slot, even when pops
        // outnumber pushes.
        if (top.stackPos > 0)
            top = stack[top.stackPos - 1];
        return popped;
    }

    public Operand peekFrame() {
        return top;
    }

    /**
     * The top operand converted to a number, or null when it cannot be one; it then holds the
     * error.
     */
    public Operand peekNumber() {
        // A failed conversion leaves the error in the top operand; the caller gets null and can
        // return with that error as the result.
        return top.toNumber(this) ? top : null;
    }

    /** A random number from 0 up to, not including, 1. */
    public double nextRandom() {
        return random.nextDouble();
    }

    // ---- values ----

    /**
     * The value of a cell, null for a cell that does not exist. A formula cell that is not up to
     * date is calculated first, unless it is being calculated already (a circular reference),
     * in which case its last value is used.
     */
    public ComplexCell readCell(WorksheetImpl sheet, int row, int col) {
        if (sheet == null)
            return null;
        // The cell is returned even when it is a formula cell, after it has been brought up to
        // date.
        Cell cell = sheet.getCell(row, col);
        if (cell instanceof FormulaCell) {
            FormulaCell formulaCell = (FormulaCell) cell;
            // A cell in progress keeps its last value, which cuts a circular reference. A cell
            // without a formula reference is not calculated.
            if (formulaCell.isDirty() && !formulaCell.inProgress && formulaCell.ref != null)
                evaluateCell(formulaCell);
        }
        return cell;
    }

    /**
     * Reads a number from text as the formulas do: spaces around it are ignored and a trailing
     * percent sign divides by 100. NaN when the text is no number.
     */
    public double parseNumber(CharBuffer text) {
        if (text == null)
            return Double.NaN;
        String s = text.toString().trim();
        if (s.isEmpty())
            return Double.NaN;
        double scale = 1;
        // A trailing percent sign scales the number: " 12.5% " gives 0.125.
        if (s.endsWith("%")) {
            scale = 0.01;
            s = s.substring(0, s.length() - 1).trim();
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only digits, signs, points and exponents pass. This rejects "1,000", "NaN",
            // "Infinity" and suffixes that Double.parseDouble would accept, such as "1d".
            if (!(c >= '0' && c <= '9') && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E')
                return Double.NaN;
        }
        try {
            return Double.parseDouble(s) * scale;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Appends a value as the general format shows it: up to 15 significant digits without
     * trailing zeros, TRUE or FALSE for a logical, the error text for an error.
     */
    public void formatValue(ComplexCell value, CharBuffer out) {
        switch (value.type) {
        case ComplexCell.NUMBER:
            out.append(formatNumber(value.value));
            break;
        case ComplexCell.BOOLEAN:
            out.append(value.value != 0 ? "TRUE" : "FALSE");
            break;
        case ComplexCell.TEXT:
            out.appendBuffer(value.text);
            break;
        case ComplexCell.ERROR:
            out.append(errorText(value.getErrorCode()));
            break;
        default:
            break;
        }
    }

    public static String formatNumber(double number) {
        // Also catches -0.0, which equals 0, so no "-0" is written.
        if (number == 0)
            return "0";
        // Whole numbers below 1e15 are written without a decimal point: 42.0 gives "42".
        if (number == Math.rint(number) && Math.abs(number) < 1e15)
            return Long.toString((long) number);
        // Rounding to 15 significant digits hides binary noise: 0.1 + 0.2 gives "0.3". Numbers
        // from 1e-9 up to 1e15 are written plainly, and others in exponent form, as "1E+20" for
        // 1e20.
        BigDecimal rounded = new BigDecimal(number).round(new MathContext(15)).stripTrailingZeros();
        double magnitude = Math.abs(number);
        if (magnitude >= 1e-9 && magnitude < 1e15)
            return rounded.toPlainString();
        return rounded.toString();
    }

    static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

    public static String errorText(int code) {
        // Codes 1 to 7 index ERROR_TEXTS (1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!, 5 #NAME?, 6
        // #NUM!, 7 #N/A), and any other code also gives "#N/A".
        return code >= 1 && code <= 7 ? ERROR_TEXTS[code - 1] : "#N/A";
    }

    // ---- operators ----

    /**
     * Applies the operator with the given BIFF code to the top operands.
     */
    public void applyOperator(short code) throws InterruptedException {
        switch (code) {
        case 3:
            add();
            break;
        case 4:
            subtract();
            break;
        case 5:
            multiply();
            break;
        case 6:
            divide();
            break;
        case 7:
            power();
            break;
        case 8:
            concat();
            break;
        case 9:
            lessThan();
            break;
        case 10:
            lessEqual();
            break;
        case 11:
            equal();
            break;
        case 12:
            greaterEqual();
            break;
        case 13:
            greaterThan();
            break;
        case 14:
            notEqual();
            break;
        case 15:
            intersect();
            break;
        case 16:
            union();
            break;
        case 17:
            range();
            break;
        case 18:
        // Codes 18 and 21 leave the stack unchanged.
        case 21:
            break;
        case 19:
            negate();
            break;
        case 20:
            percent();
            break;
        case 22:
            missingArg();
            break;
        default:
            // Any other code throws instead of being ignored.
            throw new IllegalArgumentException("operator " + code);
        }
    }

    public void add() {
        binary(3);
    }

    public void subtract() {
        binary(4);
    }

    public void multiply() {
        binary(5);
    }

    public void divide() {
        binary(6);
    }

    public void power() {
        binary(7);
    }

    public void concat() {
        binary(8);
    }

    public void lessThan() {
        binary(9);
    }

    public void lessEqual() {
        binary(10);
    }

    public void equal() {
        binary(11);
    }

    public void greaterEqual() {
        binary(12);
    }

    public void greaterThan() {
        binary(13);
    }

    public void notEqual() {
        binary(14);
    }

    public void negate() {
        unary(19);
    }

    public void percent() {
        unary(20);
    }

    /** Pushes the value of an omitted argument. */
    public void missingArg() {
        allocFrame().setBlank();
    }

    /**
     * The union of the two top references: a reference list. Anything but references on one
     * sheet gives error 3.
     */
    public void union() {
        Operand b = popFrame();
        Operand a = top;
        // An error on the left wins, then one on the right, the same precedence as in applyBinary.
        if (a.isError())
            return;
        if (b.isError()) {
            a.copyOperand(b);
            return;
        }
        if (!a.isReference() || !b.isReference() || a.sheet != b.sheet) {
            a.setError((short) 3);
            return;
        }
        Operand tail = a;
        while (tail.nextArea != null)
            tail = tail.nextArea;
        // b is copied, because its popped slot is reset as soon as the next operand is pushed; the
        // copy is appended at the end of a's reference list.
        Operand copy = new Operand(this, -1);
        copy.copyOperand(b);
        tail.nextArea = copy;
    }

    /**
     * The cells the two top references have in common; error 1 (#NULL!) when there are none.
     */
    public void intersect() {
        Operand b = popFrame();
        Operand a = top;
        if (a.isError())
            return;
        if (b.isError()) {
            a.copyOperand(b);
            return;
        }
        // Only single blocks intersect, and a reference list gives error 3. For B2:D5 and C4:F9
        // the result is C4:D5; blocks on different sheets or without common cells give error 1.
        if (!a.isReference() || !b.isReference() || a.nextArea != null || b.nextArea != null) {
            a.setError((short) 3);
            return;
        }
        int r1 = Math.max(a.row1, b.row1), r2 = Math.min(a.row2, b.row2);
        int c1 = Math.max(a.col1, b.col1), c2 = Math.min(a.col2, b.col2);
        if (a.sheet != b.sheet || r1 > r2 || c1 > c2)
            a.setError((short) 1);
        else
            a.setReference(a.sheet, r1, c1, r2, c2);
    }

    /**
     * The smallest block holding both top references.
     */
    public void range() {
        Operand b = popFrame();
        Operand a = top;
        if (a.isError())
            return;
        if (b.isError()) {
            a.copyOperand(b);
            return;
        }
        if (!a.isReference() || !b.isReference() || a.sheet != b.sheet) {
            a.setError((short) 3);
            return;
        }
        // Takes the bounds of every block in both reference lists: A1:B2 and D5 give A1:D5.
        int r1 = a.row1, r2 = a.row2, c1 = a.col1, c2 = a.col2;
        for (Operand o = a.nextArea; o != null; o = o.nextArea) {
            r1 = Math.min(r1, o.row1);
            r2 = Math.max(r2, o.row2);
            c1 = Math.min(c1, o.col1);
            c2 = Math.max(c2, o.col2);
        }
        for (Operand o = b; o != null; o = o.nextArea) {
            r1 = Math.min(r1, o.row1);
            r2 = Math.max(r2, o.row2);
            c1 = Math.min(c1, o.col1);
            c2 = Math.max(c2, o.col2);
        }
        a.setReference(a.sheet, r1, c1, r2, c2);
    }

    /**
     * Makes an operand ready for an operator: in an array formula references become arrays,
     * elsewhere they are reduced to one value.
     */
    private void prepareOperand(Operand x) {
        if (x.isReference()) {
            // A single cell is resolved to its value even in an array formula.
            if (arrayMode && !x.isSingleCell())
                x.ensureGrid();
            else
                x.resolve(this);
        }
    }

    private void unary(int op) {
        Operand a = top;
        prepareOperand(a);
        if (a.isGrid()) {
            // Each element of the array is changed in place.
            a.ensureArray();
            CellGrid g = a.arrayGrid;
            for (int i = 0; i < g.rows(); i++)
                for (int j = 0; j < g.cols(); j++)
                    applyUnary(op, g.cell(i, j));
        } else
            applyUnary(op, a);
    }

    private void applyUnary(int op, ComplexCell a) {
        double x = numberOf(a);
        // An error element keeps its error.
        if (a.isError())
            return;
        if (Double.isNaN(x)) {
            a.setError((short) 3);
            return;
        }
        // Code 19 negates and code 20 divides by 100, so 50% becomes 0.5; text that is no number
        // gives error 3.
        a.setNumber(op == 19 ? -x : x / 100);
    }

    private void binary(int op) {
        // Both operands are prepared while they are on the stack: preparing one may calculate a
        // formula cell, whose run takes the stack above the top.
        Operand b = top;
        Operand a = stack[b.stackPos - 1];
        prepareOperand(a);
        prepareOperand(b);
        popFrame();
        if (a.isGrid() || b.isGrid()) {
            int rows = Math.max(a.getRowCount(), b.getRowCount());
            int cols = Math.max(a.getColCount(), b.getColCount());
            // Results go to a separate grid because a's own grid is still being read by valueAt.
            // The result has the larger row count and the larger column count of the two operands.
            CellGrid out = new CellGrid(rows, cols);
            for (int i = 0; i < rows; i++)
                for (int j = 0; j < cols; j++) {
                    ComplexCell cell = out.cell(i, j);
                    ComplexCell x = a.valueAt(i, j);
                    ComplexCell y = b.valueAt(i, j);
                    cell.copyFrom(x);
                    applyBinary(op, cell, y);
                }
            // The result replaces a, which is the top of the stack after b was popped.
            a.resize(rows, cols);
            a.arrayGrid.copyFrom(out);
        } else
            applyBinary(op, a, b);
    }

    /**
     * The number a value stands for in arithmetic: empty is 0, a logical 0 or 1, a text is
     * parsed; NaN when there is none (an error keeps its code in the value).
     */
    double numberOf(ComplexCell v) {
        switch (v.type) {
        case ComplexCell.NUMBER:
        case ComplexCell.BOOLEAN:
            return v.value;
        case ComplexCell.EMPTY:
        case ComplexCell.BLANK:
            return 0;
        case ComplexCell.TEXT:
            return parseNumber(v.text);
        default:
            return Double.NaN;
        }
    }

    /**
     * a = a op b for one pair of values. An error in a, then in b, is the result.
     */
    void applyBinary(int op, ComplexCell a, ComplexCell b) {
        if (a == null)
            a = new ComplexCell();
        if (a.isError())
            return;
        ComplexCell right = b == null ? new ComplexCell() : b;
        if (right.isError()) {
            a.setError(right.getErrorCode());
            return;
        }
        if (op == 8) {
            // Concatenation writes both values as the general format shows them: 1 & TRUE gives
            // "1TRUE".
            CharBuffer text = new CharBuffer(16);
            formatValue(a, text);
            formatValue(right, text);
            a.setText(text);
            return;
        }
        if (op >= 9 && op <= 14) {
            int c = compareValues(a, right);
            boolean r;
            switch (op) {
            case 9:
                r = c < 0;
                break;
            case 10:
                r = c <= 0;
                break;
            case 11:
                r = c == 0;
                break;
            case 12:
                r = c >= 0;
                break;
            case 13:
                r = c > 0;
                break;
            default:
                r = c != 0;
                break;
            }
            a.setBoolean(r);
            return;
        }
        double x = numberOf(a), y = numberOf(right);
        // An operand that is no number, such as text like "abc", gives error 3 (#VALUE!).
        if (Double.isNaN(x) || Double.isNaN(y)) {
            a.setError((short) 3);
            return;
        }
        double r;
        switch (op) {
        case 3:
            r = x + y;
            break;
        case 4:
            r = x - y;
            break;
        case 5:
            r = x * y;
            break;
        case 6:
            // Division by zero gives error 2 (#DIV/0!).
            if (y == 0) {
                a.setError((short) 2);
                return;
            }
            r = x / y;
            break;
        default:
            // 0^0 gives error 6 (#NUM!) and 0 to a negative power gives error 2 (#DIV/0!).
            if (x == 0 && y <= 0) {
                a.setError(y == 0 ? (short) 6 : (short) 2);
                return;
            }
            r = Math.pow(x, y);
            break;
        }
        // A NaN or infinite result gives error 6: (-8)^(1/3) is NaN, and 10^400 overflows.
        if (Double.isNaN(r) || Double.isInfinite(r))
            a.setError((short) 6);
        else
            a.setNumber(r);
    }

    /**
     * Orders two values as comparisons do: numbers before texts before logicals, texts ignoring
     * case. An empty value takes the kind of the other side (0, "" or FALSE).
     */
    static int compareValues(ComplexCell a, ComplexCell b) {
        // Unequal kinds decide the order alone, so any text is greater than any number: "abc" > 5
        // is TRUE.
        int ka = kindOf(a, b), kb = kindOf(b, a);
        if (ka != kb)
            return ka < kb ? -1 : 1;
        switch (ka) {
        case 0:
            // An empty value on either side counts as 0.
            return Double.compare(a.isEmpty() || a.isBlank() ? 0 : a.value, b.isEmpty() || b.isBlank() ? 0 : b.value);
        case 1: {
            String x = a.isText() ? String.valueOf(a.text) : "";
            String y = b.isText() ? String.valueOf(b.text) : "";
            // Text comparison ignores case, and an empty value compares as "": an empty cell is
            // less than "x".
            return Integer.signum(x.compareToIgnoreCase(y));
        }
        default:
            return Double.compare(a.isBoolean() ? a.value : 0, b.isBoolean() ? b.value : 0);
        }
    }

    private static int kindOf(ComplexCell v, ComplexCell other) {
        if (v.isEmpty() || v.isBlank()) {
            if (other.isEmpty() || other.isBlank())
                return 0;
            // An empty value takes the other side's kind, so comparing it with "x" compares two
            // texts.
            return kindOf(other, v);
        }
        if (v.isText())
            return 1;
        if (v.isBoolean())
            return 2;
        return 0;
    }

    // ---- function calls ----

    /**
     * Calls a function on the argc operands at the top of the stack; its result replaces them.
     * For an add-in call (function 255) the first of them is the function itself.
     */
    public void callFunction(BuiltinFunc func, int argc) throws InterruptedException {
        if (func.m_eFuncNum != BuiltinFunc.eAddin) {
            // The arguments occupy the argc slots ending at the top: with the top at 5 and argc 3,
            // they are slots 3 to 5.
            int base = argBase = top.stackPos - (argc - 1);
            argCount = argc;
            if (!liftOverArrays(func, base, argc))
                func.evaluate(this, argc);
            // the result is left in the first argument's place
            top = stack[base];
            return;
        }
        int pos = top.stackPos - (argc - 1);
        Operand fn = stack[pos];
        BuiltinFunc target = fn.func;
        if (target == null) {
            // An unresolved add-in gives error 5 (#NAME?) unless the operand already holds an
            // error.
            if (!fn.isError())
                fn.setError((short) 5);
            top = fn;
            return;
        }
        result = fn;
        argBase = pos + 1;
        argCount = argc - 1;
        fn.type = PENDING;
        try {
            target.evaluate(this, argc - 1);
        } finally {
            // The result target goes back to emptyResult even when the function throws, so later
            // set*Result calls cannot write into this operand.
            result = emptyResult;
        }
        if (fn.type == PENDING) {
            // A library function leaves its result above the function operand; a user add-in
            // that set no result gives an empty value.
            if (target instanceof com.selnotia.AddinFunc)
                fn.clear();
            else
                fn.copyOperand(stack[pos + 1]);
        }
        top = fn;
    }

    /**
     * A function of values that is given an array where it takes one value is calculated for each
     * element, the arrays' elements taken at the same position; the results make an array of
     * the largest such argument's size. False when no argument needs it.
     */
    private boolean liftOverArrays(BuiltinFunc func, int base, int argc) throws InterruptedException {
        int rows = 0, cols = 0;
        // An IF whose condition is an array lifts every array and every multi-cell reference among
        // its arguments. Other functions lift only array arguments, and only when their return
        // type code and the argument's type code are both 64.
        boolean arrayIf = func.m_eFuncNum == BuiltinFunc.eIf && stack[base].isGrid();
        boolean[] lifted = new boolean[argc];
        for (int i = 0; i < argc; i++) {
            Operand arg = stack[base + i];
            lifted[i] = arrayIf ? arg.isGrid() || arg.isReference() && !arg.isSingleCell()
                    : func.returnTypeCode == 64 && func.getArgType(i + 1) == 64 && arg.isGrid();
            if (lifted[i]) {
                rows = Math.max(rows, stack[base + i].getRowCount());
                cols = Math.max(cols, stack[base + i].getColCount());
            }
        }
        if (rows == 0)
            return false;
        Operand[] saved = new Operand[argc];
        // The arguments are saved first, because each call overwrites stack[base] with its result
        // and may change the other slots.
        for (int i = 0; i < argc; i++)
            saved[i] = new Operand(this, -1).copyOperand(stack[base + i]);
        CellGrid results = new CellGrid(rows, cols);
        // The function runs once per element: a 2-by-3 array argument gives six calls. Lifted
        // arguments get their element at r, c, and the others their whole saved value.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                for (int i = 0; i < argc; i++) {
                    Operand arg = stack[base + i];
                    arg.resetValue();
                    if (lifted[i])
                        arg.copyFrom(saved[i].valueAt(r, c));
                    else
                        arg.copyOperand(saved[i]);
                }
                top = stack[base + argc - 1];
                func.evaluate(this, argc);
                Operand result = stack[base];
                // A reference result is reduced to a value, and an array result gives its first
                // element.
                if (result.isReference())
                    result.resolve(this);
                results.cell(r, c).copyFrom(result.isGrid() ? result.valueAt(0, 0) : result);
            }
        }
        stack[base].resetValue();
        stack[base].resize(rows, cols);
        stack[base].arrayGrid.copyFrom(results);
        return true;
    }

    private Operand argument(int argIndex) {
        // Indexes count from 0 within the add-in's arguments; an index outside the count throws.
        if (argIndex < 0 || argIndex >= argCount)
            throw new IllegalArgumentException("argument " + argIndex);
        return stack[argBase + argIndex];
    }

    public int getArgumentCount() {
        return argCount;
    }

    public double getNumberArgument(int argIndex) {
        Operand arg = argument(argIndex);
        // The argument slot is converted in place; if it is no number, it holds the error and the
        // method throws.
        if (!arg.toNumber(this))
            throw new IllegalArgumentException("argument " + argIndex + " is no number");
        return arg.value;
    }

    public String getTextArgument(int argIndex) {
        Operand arg = argument(argIndex);
        arg.toText(this);
        // An error argument is returned as its error text, for example "#DIV/0!".
        if (arg.isError())
            return errorText(arg.getErrorCode());
        return String.valueOf(arg.text);
    }

    public boolean isErrorArgument(int argIndex) {
        Operand arg = argument(argIndex);
        arg.resolve(this);
        return arg.isError();
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public void setNumberResult(double value) {
        result.setNumber(value);
    }

    public void setTextResult(String value) {
        result.setText(new CharBuffer(value));
    }

    public void setBooleanResult(boolean value) {
        result.setBoolean(value);
    }

    public void setErrorResult(short errorCode) {
        result.setError(errorCode);
    }

    // ---- formulas and formula cells ----

    /**
     * Runs the tokens of a formula from the given node to the end.
     */
    void runTokens(ParseNode head) throws InterruptedException {
        nextNode = head;
        // Each node's evaluate advances nextNode, and a null nextNode ends the run.
        while (nextNode != null)
            nextNode.evaluate(this);
    }

    /**
     * Evaluates a formula for the cell at row, col of the sheet; the result goes to the active
     * holder's operand.
     */
    public void evaluateFormula(CellReference formula, WorksheetImpl sh, int row, int col) throws InterruptedException {
        Operand out = activeHolder.result;
        WorksheetImpl savedSheet = sheet;
        Workbook savedBook = book;
        // Every piece of position state is saved, because a formula cell read during an outer run
        // calls this method in the middle of that run.
        int savedRow = this.row, savedCol = this.col, savedBase = base;
        ParseNode savedNode = nextNode;
        boolean savedArrayMode = arrayMode;
        try {
            sheet = sh;
            book = sh != null ? sh.book : book;
            this.row = row;
            this.col = col;
            // The run's operands go above the current top, so the slots of an interrupted outer
            // run are not touched.
            base = top.stackPos;
            arrayMode = formula.isArrayFormula();
            runTokens(formula.head);
            // A formula that pushed nothing gives an empty result.
            if (top.stackPos > base)
                out.copyOperand(top);
            else
                out.clear();
        } finally {
            // Drops the operands this run left, even when it throws, so the outer run sees the
            // stack it had.
            while (top.stackPos > savedBase && top.stackPos > base)
                popFrame().resetValue();
            sheet = savedSheet;
            book = savedBook;
            this.row = savedRow;
            this.col = savedCol;
            base = savedBase;
            nextNode = savedNode;
            arrayMode = savedArrayMode;
        }
    }

    /**
     * Evaluates the formula of a name at the current cell and pushes its result, which may be a
     * reference. Names nested deeper than 64 levels (a name that refers to itself) give error 4.
     */
    public void pushFormula(CellReference formula) throws InterruptedException {
        // Deeper than 64 nested names, the name gives error 4 (#REF!) instead of recursing
        // further.
        if (depth > 64) {
            allocFrame().setError((short) 4);
            return;
        }
        Holder saved = activeHolder;
        Holder holder = new Holder(new Operand(this, -1));
        activeHolder = holder;
        depth++;
        try {
            evaluateFormula(formula, sheet, row, col);
        } finally {
            depth--;
            activeHolder = saved;
        }
        // The value from the name's own holder is pushed for the calling formula to use.
        allocFrame().copyOperand(holder.result);
    }

    /**
     * Calculates one formula cell and stores its value. A change of value is reported to the
     * book's recalculation, so that an iterating phase runs again.
     */
    public void evaluateCell(FormulaCell cell) {
        // A cell already in progress is skipped, which ends a circular chain of calculation.
        if (cell.ref == null || cell.inProgress)
            return;
        Holder saved = activeHolder;
        Operand savedResult = result;
        // The argument window and result target are saved, because this may run inside a function
        // call through readCell.
        int savedArgBase = argBase, savedArgCount = argCount;
        Holder holder = new Holder(new Operand(this, -1));
        cell.inProgress = true;
        depth++;
        try {
            activeHolder = holder;
            // The cells of an array formula share one formula, whose references are relative to
            // the block's first cell.
            ArrayRangeNode anchor = cell.ref.head instanceof ArrayRangeNode ? (ArrayRangeNode) cell.ref.head : null;
            evaluateFormula(cell.ref, cell.sheet, anchor != null ? anchor.firstRow : cell.row, anchor != null ? anchor.firstCol : cell.col);
            Operand value = holder.result;
            // A reference or array result is reduced at the cell's own position, with sheet, row
            // and col switched to the cell for the duration.
            if (value.isReference() || value.isGrid()) {
                WorksheetImpl savedSheet = sheet;
                int savedRow = row, savedCol = col;
                sheet = cell.sheet;
                row = cell.row;
                col = cell.col;
                if (value.isGrid()) {
                    // A cell of an array formula takes its own element of the result; others the
                    // first one.
                    int r = 0, c = 0;
                    if (cell.ref.head instanceof ArrayRangeNode) {
                        ArrayRangeNode block = (ArrayRangeNode) cell.ref.head;
                        // For a block anchored at row 4, column 2, the cell at row 5, column 3
                        // takes element 1, 1.
                        r = cell.row - block.firstRow;
                        c = cell.col - block.firstCol;
                    }
                    value.copyFrom(value.valueAt(r, c));
                } else
                    value.resolve(this);
                sheet = savedSheet;
                row = savedRow;
                col = savedCol;
            }
            if (value.isEmpty() || value.isBlank())
                value.setNumber(0);
            boolean changed = !cell.sameValue(value);
            // A book that iterates counts a number as settled once it moves by less than the
            // book's maximum change.
            Workbook cellBook = cell.sheet.book;
            if (changed && cellBook.isIterative() && cell.isNumber() && value.isNumber()
                    && Math.abs(cell.value - value.value) < cellBook.precision)
                changed = false;
            cell.setValue(value);
            if (changed && bookState != null)
                bookState.changed = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is set again so that run notices it, and the cell holds error 8.
            cell.setError((short) 8);
        } catch (RuntimeException e) {
            // Any runtime failure in the formula leaves error 8 in the cell instead of
            // propagating.
            cell.setError((short) 8);
        } finally {
            int level = calcLevel;
            // A level of 0 falls back to the book engine's level, and the stored level is at least
            // 1.
            if (level == 0 && cell.sheet.book.calcEngine != null)
                level = cell.sheet.book.calcEngine.calcLevel;
            // After an interruption the level is not stored, so the cell keeps its old level.
            if (!Thread.currentThread().isInterrupted())
                cell.setCalcLevel(Math.max(level, 1));
            cell.inProgress = false;
            depth--;
            activeHolder = saved;
            result = savedResult;
            argBase = savedArgBase;
            argCount = savedArgCount;
        }
    }

    /**
     * Calculates the formula cells of the chain that starts at currentFormula, in order, skipping
     * those that are up to date. currentFormula always names the cell to resume at, so an
     * interrupted run can be continued.
     */
    public void run() throws InterruptedException {
        while (currentFormula != null) {
            // The interrupt is checked before and after each cell, and currentFormula moves on
            // only after the cell finishes, so a resumed run starts at the cell that was
            // interrupted.
            if (Thread.interrupted())
                throw new InterruptedException();
            FormulaCell cell = currentFormula;
            // Only cells whose level is below minCalcLevel are calculated; the others count as up
            // to date.
            if (cell.calcLevel < minCalcLevel)
                evaluateCell(cell);
            if (Thread.interrupted())
                throw new InterruptedException();
            currentFormula = cell.next;
        }
    }
}
