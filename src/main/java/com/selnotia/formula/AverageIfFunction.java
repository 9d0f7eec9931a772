/*
 * Computes a conditional average: each criterion value scans the tested range, and the numbers at
 * the same offsets in the average range are summed, counted and then divided. Operands are read
 * from the first argument forward as tested range, criterion and average range. Validation mirrors
 * the conditional sum, and the call returns whenever the tested operand ends up holding an error.
 * For a grid criterion each element gets its own average and the tested operand is resized and
 * filled with them; otherwise the average is written into the tested operand itself.
 */
package com.selnotia.formula;

import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

public class AverageIfFunction extends BuiltinFunc {

    byte flags;

    AverageIfFunction() {
        AverageIfFunction function = new AverageIfFunction((byte) 0, "AverageIF",
                1073742168, 2, 3);
        function.setAllRefArgs();
        function.writeFlags = 12320;
    }

    public AverageIfFunction(byte kind, String name, int id, int minArgs, int maxArgs) {
        super(name, id, true, 483, minArgs, maxArgs,
                        (short) -1);
        flags = kind;
    }

    @Override
    public void evaluate(Evaluator evaluator, int arity) {
        Operand dest = evaluator.firstArg();
        Operand test = dest.next();
        Operand tmp = test.next();
        boolean hasArray = test.isGrid();
        // A grid criterion is copied into a separate working grid, newly allocated when absent or
        // identical to the source grid, so the averages written per element leave the source
        // values intact.
        if (hasArray && test.type == Operand.GRID) {
            if ((test.grid == test.arrayGrid)
                    || (test.arrayGrid == null)) {
                test.arrayGrid = new CellGrid();
            }
            test.arrayGrid.copyFrom(test.grid);
        }
        test.resolve(evaluator);
        if ((hasArray || test.isNumber() || test.isText() || test.isBoolean())
                && dest.isReference()) {
            // With fewer than three arguments the average range takes the tested range. With
            // three, the average range must be a reference ending within row 1073741824 and column
            // 32768; otherwise error code 3 is stored unless the tested operand already holds an
            // error.
            if (arity < 3 || (tmp.isReference()
                    && ((tmp.getFirstRow() + tmp.getRowCount()) <= 1073741824)
                    && ((tmp.getFirstCol() + tmp.getColCount()) <= 32768))) {
                if (arity < 3) {
                    tmp.copyOperand(dest);
                }
            } else if (!dest.isError()) {
                dest.setError((short) 3);
            }
        } else if (!dest.isError()) {
            dest.setError((short) 3);
        }
        if (dest.isError()) {
            return;
        }

        int count = 0;
        // result starts as the tested operand and is redirected to each grid element in turn, so a
        // single criterion overwrites the tested operand with its average.
        ComplexCell result = dest;
        for (int i = 0; i < (hasArray ? test.arrayGrid.rows() : 1); i++) {
            for (int j = 0; j < (hasArray ? test.arrayGrid.cols() : 1); j++) {
                if (hasArray) {
                    ComplexCell ret = test.arrayGrid.get(i, j);
                    result = ret;
                    test.copyFrom(ret);
                }
                test.resolve(evaluator);
                result.setNumber(0d);
                // The count restarts for every element, so each average uses only that element's
                // own matches.
                count = 0;
                if (test.isNumber() || test.isText() || test.isBoolean()) {
                    evaluator.rangeIter.setRange(dest.sheet,
                            dest.getFirstRow(), dest.getFirstCol(),
                            dest.getLastRow(),
                            dest.getLastCol());
                    if (evaluator.rangeIter.hasCurrent()) {
                        evaluator.criteria.setCriteria(test);
                        while (true) {
                            // Matching here always passes false as the flag, not the context's
                            // match flags.
                            if (evaluator.criteria.matches(evaluator.rangeIter.curCell,
                                    false)) {
                                // Reads the average-range cell at the matched cell's offset from
                                // the tested range's corner.
                                ComplexCell c = evaluator.readCell(tmp.sheet,
                                        tmp.getFirstRow() + (evaluator.rangeIter.curRow
                                        - dest.getFirstRow()),
                                        tmp.getFirstCol() + (evaluator.rangeIter.curCol
                                        - dest.getFirstCol()));
                                // add matching numbers, stop at an error
                                if (c != null) {
                                    if (c.isNumber()) {
                                        result.value += c.value;
                                        count++;
                                    } else if (c.isError()) {
                                        result.setError(c.getErrorCode());
                                        // Leaves the whole range scan, so the first error met
                                        // becomes this element's result.
                                        break;
                                    }
                                }
                            }
                            if (!evaluator.rangeIter.advance()) {
                                break;
                            }
                        }
                    }
                }
                //do averaging
                if (count != 0) {
                    // Divides the sum by the number of numeric matches: 2, 4 and 9 give 15 / 3 =
                    // 5. With no numeric match the division is skipped and the value stays 0.
                    result.value = result.value / (double) count;
                }
            }
        }
        // Resizes the tested operand to the criterion grid and copies in the per-element averages.
        if (hasArray) {
            dest.resize(test.arrayGrid.rows(), test.arrayGrid.cols());
            dest.arrayGrid.copyFrom(test.arrayGrid);
        }
    }
}
