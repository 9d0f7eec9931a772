/*
 * Counts the cells of a first range that meet a criterion and also meet every further range and
 * criterion pair at the same row and column offset. evaluate checks the first range and criterion.
 * It then walks the first range with the evaluator's range iterator and shared criteria matcher,
 * and checks the extra pairs with a local matcher and cells read through the evaluator. When the
 * criterion is a grid, each grid cell is its own criterion and is replaced by its count, and the
 * grid becomes the result.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.CellGrid;

public class CountIfs extends BuiltinFunc
{
    byte kind;
    
    CountIfs() {
        final CountIfs func = new CountIfs((byte)0, "CountIFS", 1073742170, 2, 255);
        func.setAllRefArgs();
        func.writeFlags = 12320;
    }
    
    public CountIfs(final byte kind, final String name, final int funcID, final int minArgs, final int maxArgs) {
        super(name, funcID, true, 481, minArgs, maxArgs, (short)(-1));
        this.kind = kind;
    }
    
    @Override
    public void evaluate(final Evaluator evaluator, final int argCount) {
        final Operand range = evaluator.firstArg();
        final Operand criteria = range.next();
        final boolean isArray = criteria.isGrid();
        // For a grid criterion, arrayGrid gets its own copy of the grid. It is newly allocated
        // when absent or when it is the same object as grid, because counts are later written into
        // arrayGrid cells and must not overwrite the source grid.
        if (isArray && criteria.type == Operand.GRID) {
            if (criteria.grid == criteria.arrayGrid || criteria.arrayGrid == null) {
                criteria.arrayGrid = new CellGrid();
            }
            criteria.arrayGrid.copyFrom(criteria.grid);
        }
        criteria.resolve(evaluator);
        // The criterion must be a grid, number, text or boolean, and the first range must be a
        // reference. With three or more arguments, the range's end row and column must also stay
        // within the checked limits. Otherwise error code 3 is set, unless the range already holds
        // an error.
        if ((isArray || criteria.isNumber() || criteria.isText() || criteria.isBoolean()) && range.isReference() && (argCount < 3 || (range.isReference() && range.getFirstRow() + range.getRowCount() <= 1073741824 && range.getFirstCol() + range.getColCount() <= 32768))) {
            if (argCount < 3) {
                range.copyOperand(range);
            }
        }
        else {
            if (!range.isError()) {
                range.setError((short)3);
            }
            return;
        }
        int count = 0;
        // dest is where each count goes: the first range operand itself for a single criterion, or
        // the current arrayGrid cell for a grid.
        ComplexCell dest = range;
        final CriteriaMatcher criteriaMatcher = new CriteriaMatcher();
        for (int i = 0; i < (isArray ? criteria.arrayGrid.rows() : 1); ++i) {
            for (int j = 0; j < (isArray ? criteria.arrayGrid.cols() : 1); ++j) {
                if (isArray) {
                    // The criterion is loaded from the grid cell before that same cell is
                    // overwritten by its count below.
                    criteria.copyFrom(dest = criteria.arrayGrid.cell(i, j));
                }
                else {
                    dest = range;
                }
                criteria.resolve(evaluator);
                // dest starts at zero, so a criterion with no matches, or one that resolves to an
                // unusable type, yields 0.
                dest.setNumber(0.0);
                count = 0;
                if (criteria.isNumber() || criteria.isText() || criteria.isBoolean()) {
                    evaluator.rangeIter.setRange(range.sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
                    if (evaluator.rangeIter.hasCurrent()) {
                        evaluator.criteria.setCriteria(criteria);
                        cells:
                        do {
                            if (evaluator.criteria.matches(evaluator.rangeIter.curCell)) {
                                // Offsets are relative to the first range's top-left cell. For
                                // example, a first range starting at row 2 with the iterator at
                                // row 5 gives rowOffset 3, so a second range starting at row 10 is
                                // read at row 13.
                                final int rowOffset = evaluator.rangeIter.curRow - range.getFirstRow();
                                final int colOffset = evaluator.rangeIter.curCol - range.getFirstCol();
                                // remaining counts the arguments after the first pair and drops by
                                // two per pair. Six arguments check two extra pairs; with five,
                                // the last single argument is never read.
                                int remaining = argCount - 2;
                                Operand walk = criteria;
                                // every further range/criteria pair must match at the same offset
                                while (remaining > 1) {
                                    remaining -= 2;
                                    final Operand otherRange = walk.next();
                                    walk = otherRange.next();
                                    walk.resolve(evaluator);
                                    // A separate matcher keeps evaluator.criteria set to the first
                                    // criterion for the rest of the iteration.
                                    criteriaMatcher.setCriteria(walk);
                                    if (!criteriaMatcher.matches(evaluator.readCell(otherRange.sheet, otherRange.getFirstRow() + rowOffset, otherRange.getFirstCol() + colOffset))) {
                                        // A mismatch in any pair jumps to the loop condition,
                                        // which advances to the next cell without counting.
                                        continue cells;
                                    }
                                }
                                // A matched cell is counted only when reading it back from the
                                // first range returns a cell object.
                                if (evaluator.readCell(range.sheet, range.getFirstRow() + rowOffset, range.getFirstCol() + colOffset) != null) {
                                    ++count;
                                }
                            }
                        } while (evaluator.rangeIter.advance());
                    }
                }
                if (count != 0) {
                    dest.value = count;
                }
            }
        }
        // For a grid criterion, the result is resized to the grid's shape and takes the
        // per-criterion counts.
        if (isArray) {
            range.resize(criteria.arrayGrid.rows(), criteria.arrayGrid.cols());
            range.arrayGrid.copyFrom(criteria.arrayGrid);
        }
    }
}
