package com.selnotia.formula;

import com.selnotia.spreadsheet.CellTypeUtil;
import com.selnotia.util.ValueArray;
import com.selnotia.util.ValueHolder;

/**
 * The top operand dest is the range tested and also the result. test below it is the criterion,
 * and tmp below that is the range whose numbers are averaged.
 */
public class AverageIfFunction extends FunctionDef {

    byte flags;

    AverageIfFunction() {
        AverageIfFunction function = new AverageIfFunction((byte) 0, "AverageIF",
                1073742168, 2, 3);
        function.setAllRefArgs();
        function.attributes = 12320;
    }

    public AverageIfFunction(byte at, String na, int id, int flo, int fhi) {
        super(na, id, true, 483, flo, fhi,
                        (short) -1);
        flags = at;
    }

    @Override
    public void evaluate(Evaluator evaluator, int arity) {
        Operand dest = evaluator.topOperand();
        Operand test = dest.previous();
        Operand tmp = test.previous();
        boolean hasArray = test.hasArray();
        // A constant criterion array is copied first so per-element results do not overwrite the
        // constant.
        if (hasArray && test.isArrayConstant()) {
            if ((test.sourceArray == test.array)
                    || (test.array == null)) {
                test.array = new ValueArray();
            }
            test.array.copyFrom(test.sourceArray);
        }
        test.resolve(evaluator);
        if ((hasArray || test.isNumber() || test.isText() || test.isBoolean())
                && dest.isReference()) {
            // The average range must be a reference whose first row plus row span stays within
            // 1073741824 and whose first column plus column span stays within 32768. Otherwise
            // error 3 is set. With fewer than 3 arguments tmp takes dest's range.
            if (arity < 3 || (tmp.isReference()
                    && ((tmp.getFirstRow() + tmp.getRowSpan()) <= 1073741824)
                    && ((tmp.getFirstCol() + tmp.getColSpan()) <= 32768))) {
                if (arity < 3) {
                    tmp.copyRange(dest);
                }
            } else if (!dest.isError()) {
                dest.setError((short) 3);
            }
        } else if (!dest.isError()) {
            dest.setError((short) 3);
        }

        int count = 0;
        ValueHolder result = dest;
        for (int i = 0; i < (hasArray ? test.array.getRows() : 1); i++) {
            for (int j = 0; j < (hasArray ? test.array.getColumns() : 1); j++) {
                if (hasArray) {
                    ValueHolder ret = test.array.get(i, j);
                    result = ret;
                    test.load(ret);
                }
                test.resolve(evaluator);
                // Each criterion's result starts at 0. With no matching number count stays 0 and
                // no division is made.
                result.setNumber(0d);
                if (test.isNumber() || test.isText() || test.isBoolean()) {
                    evaluator.rangeIterator.init(dest.sheet,
                            dest.getFirstRow(), dest.getFirstCol(),
                            dest.getLastRow(),
                            dest.getLastCol());
                    if (evaluator.rangeIterator.first()) {
                        evaluator.criteria.setCriterion(test);
                        while (true) {
                            if (evaluator.criteria.matches(evaluator.rangeIterator.cell,
                                    evaluator.context.matchFlags)) {
                                // The value cell sits at the same offset from tmp's top-left
                                // corner as the matching cell has from dest's.
                                CellTypeUtil c = tmp.sheet.getCell(
                                        tmp.getFirstRow() + (evaluator.rangeIterator.row
                                        - dest.getFirstRow()),
                                        tmp.getFirstCol() + (evaluator.rangeIterator.col
                                        - dest.getFirstCol()));
                                // add matching numbers, stop at an error
                                if (c != null) {
                                    if (c.isNumber()) {
                                        result.value += c.value;
                                        count++;
                                    } else if (c.isError()) {
                                        result.setError(c.getErrorCode());
                                        break;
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

        //do averaging
        if (count != 0) {
            result.value = result.value / (double) count;
        }
        // The per-element results held in test's array become dest's array result.
        if (hasArray) {
            dest.initArray(test.array.getRows(), test.array.getColumns());
            dest.array.copyFrom(test.array);
        }
    }
}
