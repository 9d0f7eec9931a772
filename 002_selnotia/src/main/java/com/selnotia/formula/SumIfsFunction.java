/*
 * Evaluates a conditional sum over operands on the evaluator's stack: the top operand is the range
 * whose numbers are added, the one below it is the range tested against the criterion, and the one
 * below that is the criterion, with any further range and criterion pairs lying below those. The
 * criterion may be a single value or an array, and it is validated together with the ranges. Each
 * criterion value then drives one scan of the tested range. A cell counts only if every extra
 * range also matches at the same row and column offset. For an array criterion each element gets
 * its own total and the tested-range operand is turned into an array of those totals; otherwise
 * the total is written into the top operand.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellTypeUtil;
import com.selnotia.util.ValueArray;
import com.selnotia.util.ValueHolder;

public class SumIfsFunction extends FunctionDef {

    byte flags;

    SumIfsFunction() {
        SumIfsFunction function = new SumIfsFunction((byte) 0, "SumIFS",
                1073742169, 3, 255);
        function.setAllRefArgs();
        function.attributes = 12320;
    }

    public SumIfsFunction(byte at, String na, int id, int flo, int fhi) {
        super(na, id, true, 482, flo, fhi,
                        (short) -1);
        flags = at;
    }

    @Override
    public void evaluate(Evaluator evaluator, int arity) {
        // Operands are read from the top of the stack downward: sum range, tested range,
        // criterion.
        Operand tmp = evaluator.topOperand();
        Operand dest = tmp.previous();
        Operand test = dest.previous();
        boolean hasArray = test.hasArray();
        // An array-constant criterion is copied into a separate working array first. A new one is
        // allocated when the working array is missing or is the same object as the source, so the
        // per-element totals written below do not overwrite the constant's source values.
        if (hasArray && test.isArrayConstant()) {
            if ((test.sourceArray == test.array)
                    || (test.array == null)) {
                test.array = new ValueArray();
            }
            test.array.copyFrom(test.sourceArray);
        }
        test.resolve(evaluator);
        // The criterion must be an array or a number, text or boolean, and the tested operand must
        // be a reference. With three or more arguments the sum range must also be a reference
        // whose end stays within row 1073741824 and column 32768. Any failure stores error code 3
        // in the tested operand, keeping an error already there, and ends the call.
        if ((hasArray || test.isNumber() || test.isText() || test.isBoolean())
                && dest.isReference()) {
            if (arity < 3 || (tmp.isReference() && ((tmp.getFirstRow() + tmp.getRowSpan()) <= 1073741824)
                    && ((tmp.getFirstCol() + tmp.getColSpan()) <= 32768))) {

                // With fewer than three arguments the sum range takes the tested range, so the
                // matching cells themselves are summed.
                if (arity < 3) {
                    tmp.copyRange(dest);
                }
            } else {
                if (!dest.isError()) {
                    dest.setError((short) 3);
                }
                return;
            }
        } else {
            if (!dest.isError()) {
                dest.setError((short) 3);
            }
            return;
        }

        // A second matcher serves the extra criteria, because evaluator.criteria stays bound to
        // the main criterion for the whole scan.
        CriteriaMatcher m = new CriteriaMatcher(evaluator.getWorkbook().getLocale());
        
        // The running total goes into result: the top operand for a single criterion, or each
        // array element in turn.
        ValueHolder result = tmp;
        // A single criterion gives exactly one pass; an array criterion gives one pass per
        // element, e.g. a 2 by 3 array gives six scans of the tested range.
        for (int i = 0; i < (hasArray ? test.array.getRows() : 1); i++) {
            for (int j = 0; j < (hasArray ? test.array.getColumns() : 1); j++) {
                if (hasArray) {
                    ValueHolder ret = test.array.get(i, j);
                    result = ret;
                    test.load(ret);
                }
                test.resolve(evaluator);
                // Each pass starts its total at zero, so an element that is neither number, text
                // nor boolean ends as 0.
                result.setNumber(0d);
                if (test.isNumber() || test.isText() || test.isBoolean()) {
                    evaluator.rangeIterator.init(dest.sheet,
                            dest.getFirstRow(), dest.getFirstCol(),
                            dest.getLastRow(),
                            dest.getLastCol());
                    if (evaluator.rangeIterator.first()) {
                        evaluator.criteria.setCriterion(test);
                        for (;;) {
                            if (evaluator.criteria.matches(evaluator.rangeIterator.cell,
                                    evaluator.context.matchFlags)) {
                                int x1 = evaluator.rangeIterator.row - dest.getFirstRow();
                                int y1 = evaluator.rangeIterator.col - dest.getFirstCol();
                                boolean s = true;
                                // Extra criteria come in pairs below the main criterion, each pair
                                // being a range operand and then its criterion one step further
                                // down. n counts the operands left: arity 7 gives n 4 and two
                                // pairs, arity 4 gives n 1 and none.
                                int n = arity - 3;
                                Operand tmp2 = test;
                                while (n > 1) {
                                    n -= 2;
                                    Operand r = tmp2.previous();
                                    tmp2 = r.previous();
                                    // test the additional criteria ranges
                                    tmp2.resolve(evaluator);
                                    m.setCriterion(tmp2);
                                    // The extra range is read at the same offset as the matched
                                    // cell, counted from the extra range's own first row and
                                    // column.
                                    if (!m.matches(r.sheet.getCell(
                                            r.getFirstRow() + x1,
                                            r.getFirstCol() + y1),
                                            evaluator.context.matchFlags)) {
                                        s = false;
                                        break;
                                    }
                                }
                                if (s) {
                                    // The sum cell sits at the matched cell's offset from the
                                    // tested range's corner: a match in the third row and first
                                    // column of the tested range reads the third row and first
                                    // column of the sum range.
                                    CellTypeUtil c1 = tmp.sheet.getCell(
                                            tmp.getFirstRow() + x1,
                                            tmp.getFirstCol() + y1);
                                    // add matching numbers, stop at an error
                                    if (c1 != null) {
                                        if (c1.isNumber()) {
                                            result.value += c1.value;
                                        } else if (c1.isError()) {
                                            result.setError(c1.getErrorCode());
                                            // This break leaves the scan of the whole tested
                                            // range, so the element keeps the first error it
                                            // meets.
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!evaluator.rangeIterator.next()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The tested operand becomes an array the size of the criterion array and receives the
        // per-element totals.
        if (hasArray) {
            dest.initArray(test.array.getRows(), test.array.getColumns());
            dest.array.copyFrom(test.array);
        }
    }
}
