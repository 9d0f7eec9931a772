/*
 * Base class for the function packs. It provides argument coercion, error passing, text helpers
 * and value walks that the packs' evaluate methods build on. The helpers share one rule: the
 * result goes into args[pos], the first argument's slot, and on failure the error is written there
 * and false, null, NaN or -1 is returned so the caller can just return. walk is the central
 * traversal. It covers a reference block by block and sheet by sheet, skipping blank cells and
 * anything past the sheet's used part; it covers an array element by element; a plain value is
 * passed once. The direct flag it passes lets aggregating functions treat values typed in the call
 * apart from referenced ones. compareValues and rank set the order across value kinds that lookup
 * and criteria code relies on.
 */
package com.selnotia.formula;

import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

/**
 * Base of the function packs that take over built-in entries by number: the argument
 * coercions, error passing and value walks they share.
 */
abstract class FunctionPack extends BuiltinFunc {

    /**
     * These are the error codes the packs store with setError and read back with getError.
     */
    static final short ERR_NULL = 1;
    static final short ERR_DIV0 = 2;
    static final short ERR_VALUE = 3;
    static final short ERR_REF = 4;
    static final short ERR_NAME = 5;
    static final short ERR_NUM = 6;
    static final short ERR_NA = 7;

    /**
     * opcode picks the branch inside a pack's evaluate, and so tells apart the several functions
     * one class serves.
     */
    byte opcode;

    /**
     * Constructor of a pack's registering instance, which itself takes no table entry.
     */
    FunctionPack() {
        super();
    }

    /**
     * Registers a function that has no entry of its own yet, under name and number.
     */
    FunctionPack(String name, short funcNum, int minArgs, int maxArgs, byte opcode) {
        super(name, -1, true, funcNum, minArgs, maxArgs, (short) -1);
        this.opcode = opcode;
    }

    FunctionPack(short funcNum, byte opcode) {
        super(funcNum);
        this.opcode = opcode;
    }

    /**
     * Fixed-arity calls carry exactly m_nMinArgs arguments.
     */
    @Override
    public void evaluate(Evaluator evaluator, Operand[] args, int pos) {
        // This form serves token 33 calls, which carry no count of their own.
        evaluate(evaluator, args, pos, m_nMinArgs);
    }

    @Override
    public abstract void evaluate(Evaluator evaluator, Operand[] args, int pos, int argCount);

    /**
     * Converts args[pos] to args[pos + count - 1] to numbers. On the first failure the failing
     * argument's error becomes the result in args[pos] and false is returned.
     */
    static boolean numbers(Evaluator ev, Operand[] args, int pos, int count) {
        for (int i = 0; i < count; i++) {
            Operand a = args[pos + i];
            if (!a.toNumber(ev)) {
                // fail writes into the first slot even when the failing argument is a later one,
                // so the function's result becomes that argument's error.
                fail(args[pos], a);
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the optional argument at index i to a number, or returns dflt when the call has
     * fewer arguments or leaves the argument out (an empty cell counts as 0). NaN means the
     * conversion failed and args[pos] now holds the error.
     */
    static double optNumber(Evaluator ev, Operand[] args, int pos, int argCount, int i, double dflt) {
        if (i >= argCount)
            return dflt;
        Operand a = args[pos + i];
        if (a.isBlank())
            return dflt;
        if (!a.toNumber(ev)) {
            fail(args[pos], a);
            return Double.NaN;
        }
        return a.value;
    }

    /**
     * Converts the argument at index i to text; on failure its error becomes the result.
     */
    static String text(Evaluator ev, Operand[] args, int pos, int i) {
        Operand a = args[pos + i];
        if (!a.toText(ev)) {
            fail(args[pos], a);
            return null;
        }
        return str(a);
    }

    /**
     * Converts the argument at index i to a logical value: 1 for true, 0 for false, -1 when the
     * conversion failed and args[pos] holds the error.
     */
    static int logical(Evaluator ev, Operand[] args, int pos, int i) {
        Operand a = args[pos + i];
        if (!a.evaluateCond(ev, true)) {
            fail(args[pos], a);
            return -1;
        }
        // Any nonzero value reads as true.
        return a.value != 0.0 ? 1 : 0;
    }

    /**
     * Puts the error of bad, or #VALUE! when bad holds none, into result.
     */
    static void fail(Operand result, ComplexCell bad) {
        // The code is read before it is written, so fail also works when bad and result are the
        // same operand.
        short code = bad.isError() ? bad.getError() : ERR_VALUE;
        result.setError(code);
    }

    /**
     * Stores a computed number, turning NaN and infinities into #NUM!.
     */
    static void result(Operand result, double value) {
        // Overflow also ends up as #NUM!; for example, a product of 1e200 by 1e200 is infinite.
        if (Double.isNaN(value) || Double.isInfinite(value))
            result.setError(ERR_NUM);
        else
            result.setNumber(value);
    }

    /**
     * Receives the values of an argument in a walk. direct is true for a value written in the
     * call itself and false for a cell of a reference or an element of an array. Returning false
     * stops the walk.
     */
    interface ValueSink {
        boolean accept(ComplexCell value, boolean direct);
    }

    /**
     * Gives op its own array of its values (a reference is read, a value becomes 1 x 1), ready
     * to be changed in place in op.arrayGrid. False when op holds an error.
     */
    static boolean toMatrix(Operand op) {
        // An operand that already holds an error is left as it is.
        if (op.isError())
            return false;
        op.ensureArray();
        // ensureArray can itself leave an error in op, so the check is made again after it.
        return !op.isError();
    }

    /**
     * Makes op an array of the given size and returns its grid.
     */
    static CellGrid newMatrix(Operand op, int rows, int cols) {
        op.resize(rows, cols);
        return op.arrayGrid;
    }

    /**
     * Converts a value in place to a number as arithmetic reads it: empty is 0, a logical 1
     * or 0, text is parsed. False, with the value turned into an error, when that fails.
     */
    static boolean toNumber(Evaluator ev, ComplexCell v) {
        // The order matters: a number passes unchanged, and each later branch handles one kind of
        // value.
        if (v.isNumber())
            return true;
        if (v.isEmpty() || v.isBlank()) {
            v.setNumber(0.0);
            return true;
        }
        if (v.isBoolean()) {
            // A logical is normalized, so any nonzero stored value becomes 1.
            v.setNumber(v.value != 0.0 ? 1.0 : 0.0);
            return true;
        }
        if (v.isText()) {
            // Text such as "12.5" becomes 12.5; text that does not parse turns into #VALUE!.
            double d = AdditionalFunction.parseValue(str(v));
            if (!Double.isNaN(d)) {
                v.setNumber(d);
                return true;
            }
            v.setError(ERR_VALUE);
        }
        // Other kinds, an error for instance, stay unchanged and report failure.
        return false;
    }

    /**
     * Converts op to a number that is not negative, truncated; false with the error in op
     * otherwise (#VALUE! for a negative number).
     */
    static boolean nonNegative(Evaluator ev, Operand op) {
        if (!op.toNumber(ev))
            return false;
        // The sign is tested before truncation, so -0.5 is rejected while 0.9 becomes 0 and 3.7
        // becomes 3.
        if (op.value < 0) {
            op.setError(ERR_VALUE);
            return false;
        }
        op.setNumber(Math.floor(op.value));
        return true;
    }

    /**
     * Converts op to a whole number not below 0 (a position or a count), dflt when op is
     * empty; false with #VALUE! in op otherwise.
     */
    static boolean position(Evaluator ev, Operand op, int dflt) {
        // The operand is reduced to a single value first, so a reference to an empty cell also
        // takes dflt.
        op.resolve(ev);
        if (op.isEmpty()) {
            op.setNumber(dflt);
            return true;
        }
        return nonNegative(ev, op);
    }

    /**
     * Number of blocks of a reference: 1 plus the blocks joined to it.
     */
    static int areaCount(Operand op) {
        int n = 0;
        // The count starts with op itself, so a non-null operand always counts at least one block.
        for (Operand a = op; a != null; a = a.nextArea)
            n++;
        return n;
    }

    /**
     * Replaces count characters of the text in v from index start (0-based) by with; a start
     * past the end appends.
     */
    static void replaceRun(ComplexCell v, int start, int count, String with) {
        String t = str(v);
        // start is clamped to the length, and the sum is taken in long so that a count near
        // Integer.MAX_VALUE cannot overflow. Example: "abcdef" with start 2, count 3 and with "X"
        // gives "abXf".
        int from = Math.min(start, t.length());
        int to = (int) Math.min((long) from + count, t.length());
        setString(v, t.substring(0, from) + with + t.substring(to));
    }

    /**
     * Keeps count characters of the text in v from index start (0-based); nothing when start is
     * past the end.
     */
    static void keepRun(ComplexCell v, int start, int count) {
        String t = str(v);
        int from = Math.min(start, t.length());
        // Example: "abcdef" with start 4 and count 10 keeps from 4 to min(14, 6) = 6, giving "ef".
        int to = (int) Math.min((long) from + count, t.length());
        setString(v, t.substring(from, to));
    }

    /**
     * Compares two arguments after reducing them to single values, as compareValues does.
     */
    static int compareResolved(Evaluator ev, Operand a, Operand b) {
        a.resolve(ev);
        b.resolve(ev);
        return compareValues(a, b);
    }

    /**
     * Number of sheets a reference spans (SHEETS).
     */
    static int sheetCount(Evaluator ev, Operand ref) {
        // A reference without a sheet, or confined to one sheet, counts 1. Sheet 2 through
        // lastSheet 4 gives 3.
        if (ref.lastSheet < 0 || ref.sheet == null)
            return 1;
        return ref.lastSheet - ref.sheet.getSheetNumber() + 1;
    }

    /**
     * Joins the values of a reference or array into op's text (CONCAT, TEXTJOIN): each value as
     * text, separated by delimiter when given, empty ones left out when ignoreEmpty is set. An
     * error among the values becomes op's value.
     */
    static void joinText(Evaluator ev, Operand op, String delimiter, boolean ignoreEmpty) {
        StringBuilder sb = new StringBuilder();
        // One-element arrays let the lambda record an error and the first-value state.
        final short[] error = { 0 };
        final boolean[] first = { true };
        ValueSink sink = (ComplexCell v, boolean direct) -> {
            // The first error stops the walk and later replaces any text joined so far.
            if (v != null && v.isError()) {
                error[0] = v.getError();
                return false;
            }
            String t = text(v);
            if (t.isEmpty() && ignoreEmpty)
                return true;
            // The delimiter goes only between values that are kept.
            if (!first[0] && delimiter != null)
                sb.append(delimiter);
            sb.append(t);
            first[0] = false;
            return true;
        };
        // With a delimiter and empty values kept, blank cells of a reference must be visited too.
        // Example: "a", a blank cell and "b" with "," gives "a,,b"; with ignoreEmpty set it gives
        // "a,b".
        if (!ignoreEmpty && delimiter != null && op.isReference())
            walkWithBlanks(ev, op, sink);
        else
            walk(ev, op, sink);
        // An error takes precedence over the text collected before it.
        if (error[0] != 0)
            op.setError(error[0]);
        else
            setString(op, sb.toString());
    }

    /**
     * Hands every value of op to sink: each cell holding a value in a reference (every block of
     * a reference list, every sheet of a 3-D reference, row by row within the used part of the
     * sheet), each element of an array, or op itself. Returns false when the sink stopped the
     * walk.
     */
    static boolean walk(Evaluator ev, Operand op, ValueSink sink) {
        if (op.isReference()) {
            for (Operand area = op; area != null; area = area.nextArea) {
                // An area without a sheet adds nothing.
                if (area.sheet == null)
                    continue;
                int first = area.sheet.getSheetNumber();
                // A 3-D span is followed only when a workbook is available; otherwise only the
                // area's own sheet is read.
                int last = area.lastSheet >= 0 && ev.book != null ? area.lastSheet : first;
                for (int s = first; s <= last; s++) {
                    // The first sheet comes from the area itself; the later ones are looked up by
                    // number.
                    WorksheetImpl sheet = s == first ? area.sheet : ev.book.getSheetAt(s);
                    // A stop from the sink ends the whole walk, not just this block.
                    if (!walkBlock(ev, sheet, area, sink))
                        return false;
                }
            }
            return true;
        }
        if (op.isGrid()) {
            CellGrid g = op.values();
            // Array elements are passed with direct false, like cells.
            for (int r = 0; r < g.rows(); r++)
                for (int c = 0; c < g.cols(); c++)
                    if (!sink.accept(g.cell(r, c), false))
                        return false;
            return true;
        }
        // A plain value is passed as itself, with direct true.
        return sink.accept(op, true);
    }

    /**
     * This is walk's reference branch with blank cells passed on, possibly as null; it still stops
     * at the sheet's used part, so trailing rows and columns are never visited.
     */
    private static boolean walkWithBlanks(Evaluator ev, Operand op, ValueSink sink) {
        for (Operand area = op; area != null; area = area.nextArea) {
            if (area.sheet == null)
                continue;
            int first = area.sheet.getSheetNumber();
            int last = area.lastSheet >= 0 && ev.book != null ? area.lastSheet : first;
            for (int s = first; s <= last; s++) {
                WorksheetImpl sheet = s == first ? area.sheet : ev.book.getSheetAt(s);
                if (sheet == null)
                    continue;
                // Rows after getLastRow() and columns after getLastCol() are not visited, which
                // keeps whole-column references cheap.
                int lastRow = Math.min(area.row2, sheet.getLastRow());
                int lastCol = Math.min(area.col2, sheet.getLastCol());
                for (int r = area.row1; r <= lastRow; r++)
                    for (int c = area.col1; c <= lastCol; c++)
                        if (!sink.accept(ev.readCell(sheet, r, c), false))
                            return false;
            }
        }
        return true;
    }

    /**
     * Visits one sheet's part of an area and passes only cells that hold a value. A missing sheet
     * counts as empty and does not stop the walk.
     */
    private static boolean walkBlock(Evaluator ev, WorksheetImpl sheet, Operand area, ValueSink sink) {
        if (sheet == null)
            return true;
        int lastRow = Math.min(area.row2, sheet.getLastRow());
        int lastCol = Math.min(area.col2, sheet.getLastCol());
        for (int r = area.row1; r <= lastRow; r++) {
            for (int c = area.col1; c <= lastCol; c++) {
                ComplexCell cell = ev.readCell(sheet, r, c);
                if (!blank(cell) && !sink.accept(cell, false))
                    return false;
            }
        }
        return true;
    }

    /**
     * Value at (row, col) of a reference or an array argument, counted from its top left
     * corner; a plain value stands for itself at (0, 0). Null for a blank or missing cell.
     */
    static ComplexCell cellAt(Operand op, int row, int col) {
        ComplexCell v = op.valueAt(row, col);
        // A cell without a value is reported as null, just like one outside the data.
        return blank(v) ? null : v;
    }

    static int rowCount(Operand op) {
        return op.getRowCount();
    }

    static int colCount(Operand op) {
        return op.getColCount();
    }

    /** True for a missing cell and for a cell without a value. */
    static boolean blank(ComplexCell v) {
        return v == null || v.isEmpty() || v.isBlank();
    }

    /** The text of a text value, empty for any other. */
    static String str(ComplexCell v) {
        // A value with no text buffer reads as empty text.
        return v.text == null ? "" : v.text.toString();
    }

    static void setString(ComplexCell v, String s) {
        v.setText(new CharBuffer(s));
    }

    /**
     * Number held by a value for the arithmetic of the packs: a number as is, a logical as 1 or
     * 0, NaN for anything else.
     */
    static double numberOf(ComplexCell v) {
        if (v.isNumber() || v.isBoolean())
            return v.value;
        return Double.NaN;
    }

    /**
     * Orders two values as the lookup and criteria functions do: numbers before text before
     * logicals, text compared without regard to case. Empty cells compare as 0 or as empty text.
     */
    static int compareValues(ComplexCell a, ComplexCell b) {
        // Each rank also looks at the other value, so an empty cell sorts as text against text and
        // as a number otherwise. Example: empty against "a" gives "" < "a", so -1; empty against 3
        // gives 0 < 3.
        int ta = rank(a, b);
        int tb = rank(b, a);
        if (ta != tb)
            return ta < tb ? -1 : 1;
        // Ties in rank 1 are compared as text without regard to case; an empty value reads as ""
        // through text().
        if (ta == 1)
            return text(a).compareToIgnoreCase(text(b)) < 0 ? -1 : text(a).compareToIgnoreCase(text(b)) > 0 ? 1 : 0;
        // Values of other equal ranks, logicals among them, are compared by their stored number,
        // with empty counting as 0.
        double x = a.isEmpty() ? 0.0 : a.value;
        double y = b.isEmpty() ? 0.0 : b.value;
        return Double.compare(x, y) < 0 ? -1 : x == y ? 0 : 1;
    }

    /**
     * Numbers, and any kind not matched below, rank 0.
     */
    private static int rank(ComplexCell v, ComplexCell other) {
        if (v.isEmpty())
            return other.isText() ? 1 : 0;
        if (v.isText())
            return 1;
        if (v.isBoolean())
            return 2;
        if (v.isError())
            return 3;
        return 0;
    }

    /**
     * A value as text: text as is, a number in general format, a logical as TRUE or FALSE.
     */
    static String text(ComplexCell v) {
        if (blank(v))
            return "";
        if (v.isText())
            return str(v);
        if (v.isNumber())
            return Evaluator.formatNumber(v.value);
        if (v.isBoolean())
            return v.value != 0.0 ? "TRUE" : "FALSE";
        // Whatever remains is an error and is shown by its error text.
        return Evaluator.errorText(v.getErrorCode());
    }
}
