/*
 * Holds the state that the function packs share for one evaluator: working objects reused across
 * calls, and helpers that read arguments from the evaluator's operand stack. Every helper casts
 * this object to Evaluator, and the rangeIter initializer does too, so only an Evaluator subclass
 * can be built from it. The argument helpers share one rule: a call's arguments lie in consecutive
 * slots from a base, and the result goes into stack[base], so any error reported replaces the
 * first argument. evaluateArg feeds each value of those slots to an Accumulator and lets it write
 * the result back into that first slot.
 */
package com.selnotia.formula;

import com.selnotia.ss.CellRange;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.DateFields;
import com.selnotia.util.NumberPattern;
import com.selnotia.util.Workbook;

/**
 * The part of the evaluator that serves the function packs: the argument access they share and
 * the working objects they keep between calls.
 */
public abstract class FunctionContext {

    /** Walks the cells of the ranges the conditional functions test. */
    public final RangeEnumerator rangeIter = new RangeEnumerator((Evaluator) this);
    /** Criterion of the first range of SUMIFS, COUNTIFS and their kind. */
    public final CriteriaMatcher criteria = new CriteriaMatcher();

    /** Calendar fields the date functions work in. */
    public final DateFields date1 = new DateFields();
    /**
     * None of these calendar fields are reset between calls, so each holds whatever the last date
     * function left in it.
     */
    public final DateFields date2 = new DateFields();
    public final DateFields date3 = new DateFields();
    public final DateFields dateStart = new DateFields();
    public final DateFields dateEnd = new DateFields();

    /** Running statistics of SUBTOTAL. */
    int count;
    double sum;
    double sumSq;
    double product;
    double minVal;
    double maxVal;
    /** Set for SUBTOTAL's functions 101 to 111, which leave out the hidden rows. */
    boolean skipHidden;
    /** When set, SUBTOTAL's sum and product also take logicals as 1 and 0. */
    public boolean countLogicals;
    /**
     * When set, HYPERLINK shows its link text even when a friendly name is given; otherwise the
     * friendly name replaces it.
     */
    public boolean strict;

    /** Scratch of GETPIVOTDATA: the reference looked up and its field names and values. */
    final CellRange workRef = new CellRange();
    CharBuffer[] nameBuf;
    Operand[] valueBuf;

    /** Reads the complex numbers of the engineering functions; the point is their separator. */
    final ComplexParser complexParser = new ComplexParser((Workbook) null);
    /**
     * The separator used for the engineering functions' numbers is fixed to '.' here.
     */
    final NumberPattern decimalPoint = NumberPattern.decimalSeparator('.');
    /** Scratch of the Bessel and hypergeometric series, made together on first use. */
    double[] uniformTerms;
    double[] transitionF;
    double[] transitionG;
    double[] orderRange;
    double[] hyperError;
    /** Airy functions Ai, Ai', Bi and Bi' at the last point computed. */
    double airyAi;
    double airyAiPrime;
    double airyBi;
    double airyBiPrime;
    SumAccumulator sumHelper;
    final XirrSolver xirrSolver = new XirrSolver();
    final NumberReader numberParser = new NumberReader();
    ProductAccumulator productHelper;

    // working objects of the statistics functions, made on first use
    ArgState argState;
    CountState countState;
    SummaryState summaryState;
    MomentState momentState;
    SortState sortState;
    ModeState modeState;
    SkewState skewState;
    KurtosisState kurtosisState;
    GeoMeanState geoMeanState;
    HarMeanState harMeanState;
    MaxAState maxAState;
    MinAState minAState;
    AveDevState aveDevState;
    DevSqState devSqState;
    AverageAState averageAState;
    StdevAState stdevAState;
    StdevPAState stdevPAState;
    VarAState varAState;
    VarPAState varPAState;
    LargeState largeState;
    SmallState smallState;
    InterceptState interceptState;
    SlopeState slopeState;
    SteyxState steyxState;
    VarianceState varianceState;
    RSquaredState rSquaredState;
    SumX2PY2State sumX2PY2State;
    SumX2MY2State sumX2MY2State;
    SumXMY2State sumXMY2State;
    LinearCellWriter linearCellWriter;
    /** Pivot bookkeeping of the matrix functions; the arrays only grow. */
    int[] pivotRows;
    int[] pivotColumns;
    int[] pivotOrder;
    int pivotCapacity;
    BinnedDistribution binnedDistribution;
    ScaleAccumulator scheduleAggregator;
    IntegerAggregator integerAggregator;
    IntegerAggregator integerAggregatorAlt;

    /**
     * The cast throws ClassCastException for any subclass that is not an Evaluator.
     */
    private Evaluator self() {
        return (Evaluator) this;
    }

    /**
     * The first argument of the function being calculated.
     */
    public Operand firstArg() {
        // argBase is the stack index of the current call's first argument.
        Evaluator e = self();
        return e.stack[e.argBase];
    }

    /**
     * The top operand converted to text, or null when that fails; it then holds the error.
     */
    public Operand peekText() {
        Evaluator e = self();
        // toText converts the top operand in place, so on success the same operand is returned,
        // now holding text.
        return e.top.toText(e) ? e.top : null;
    }

    /**
     * Takes the top operand off the stack and returns it; the arguments of a function are
     * taken last first this way.
     */
    public Operand popOperand() {
        // The operand's value is not cleared. At slot 0 the top does not move, so popping again
        // returns the same operand.
        Evaluator e = self();
        Operand t = e.top;
        if (t.stackPos > 0)
            e.top = e.stack[t.stackPos - 1];
        return t;
    }

    /**
     * Converts the count arguments from base to text; on the first failure its error becomes
     * the result in stack[base] and false is returned.
     */
    public boolean checkTextArgs(int count, int base) {
        Evaluator e = self();
        for (int i = 0; i < count; i++) {
            Operand a = e.stack[base + i];
            if (!a.toText(e)) {
                // When the first argument fails it is stack[base] itself, and toText has already
                // left its error there, so nothing is copied.
                if (i > 0)
                    e.stack[base].setError(a.isError() ? a.getError() : FunctionPack.ERR_VALUE);
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces a reference by the number of its cells that hold a value; empty text counts as
     * blank.
     */
    public void countNonBlank(Operand ref) {
        // A one-element array lets the lambda increment a counter that the method reads
        // afterwards.
        final int[] n = { 0 };
        FunctionPack.walk(self(), ref, (ComplexCell v, boolean direct) -> {
            // walk already skips blank cells of a reference, so only cells holding empty text need
            // excluding here. Example: A1:A3 holding 5, "" and nothing gives 1.
            if (!(v.isText() && FunctionPack.str(v).isEmpty()))
                n[0]++;
            return true;
        });
        // The reference operand itself is overwritten with the count.
        ref.setNumber(n[0]);
    }

    /**
     * Converts the count arguments from stack position base to numbers. On the first that
     * fails, its error becomes the result in stack[base] and false is returned.
     */
    public boolean checkArgs(int count, int base) {
        Operand[] stack = self().stack;
        for (int i = 0; i < count; i++) {
            Operand a = stack[base + i];
            if (!a.toNumber(self())) {
                // As in checkTextArgs, a failure at index 0 already holds its error in
                // stack[base].
                if (i > 0)
                    stack[base].setError(a.isError() ? a.getError() : FunctionPack.ERR_VALUE);
                return false;
            }
        }
        return true;
    }

    /**
     * After a failed conversion of the count arguments from base: the first error among them
     * becomes the result in stack[base], #VALUE! when none holds one.
     */
    public void setArgError(int count, int base) {
        Operand[] stack = self().stack;
        for (int i = 0; i < count; i++) {
            // The first argument holding an error wins; at index 0 it is already the result.
            if (stack[base + i].isError()) {
                if (i > 0)
                    stack[base].setError(stack[base + i].getError());
                return;
            }
        }
        // None of the arguments holds an error, so the failure is reported as #VALUE!.
        stack[base].setError(FunctionPack.ERR_VALUE);
    }

    /**
     * Hands every value of the count arguments from stack position base to the accumulator and
     * lets it write its result into stack[base].
     */
    public void evaluateArg(Accumulator acc, int count, int base) {
        Evaluator ev = self();
        Operand[] stack = ev.stack;
        // One operand outside the stack, at position -1, receives a copy of every value, so the
        // accumulator never changes the cells or elements it reads.
        Operand value = new Operand(ev, -1);
        // The error and the running state are cleared first, so nothing carries over from the
        // previous call.
        acc.error = 0;
        acc.reset();
        for (int i = 0; i < count; i++) {
            Operand arg = stack[base + i];
            // Plain values are reduced to a single value; references and arrays stay whole so that
            // walk visits each cell.
            if (!arg.isReference() && !arg.isGrid())
                arg.resolve(ev);
            if (arg.type == Operand.ARRAY) {
                // an accumulator may write its result into this very slot while it is walked
                arg = new Operand(ev, -1).copyOperand(arg);
            }
            FunctionPack.walk(ev, arg, (ComplexCell v, boolean direct) -> {
                value.copyFrom(v);
                acc.direct = direct;
                acc.applyToContext(ev, value);
                return true;
            });
        }
        // The flag is cleared so that writeResult, and the next caller, do not see the last
        // value's setting.
        acc.direct = false;
        acc.writeResult(stack[base]);
    }
}
