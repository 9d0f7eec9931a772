/*
 * Answers rank queries for the smallest values. evaluateRange checks the rank argument, takes the
 * largest rank as rankLimit, then has the evaluator walk the numbers into accumulate, which stores
 * them in row 0 of the result operand's array. Ranks up to 10 use a bounded buffer kept sorted as
 * values arrive. Larger ranks append every number, growing the array, and sort once at the end.
 * The answer is read from index rank - 1, either for each rank of an array argument or for the
 * single rank.
 */
package com.selnotia.formula;

import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

/**
 * Finds the value at the requested rank: for small ranks keeps the lowest N
 * numbers in a sorted buffer, otherwise collects all numbers and sorts them.
 */
class SmallState extends RangeAccumulator {

    /**
     * Number of values accumulated so far; reset sets it back to 0.
     */
    int sampleCount;
    /**
     * Slot count of the growing array used when rankLimit is over 10.
     */
    int capacity;
    Operand cell;
    Operand rankArg;
    /**
     * Row 0 of the result array, cached on the first value when rankLimit is 10 or less.
     */
    ComplexCell[] buffer = null;
    int rankLimit;

    /**
     * refs[index] holds the numbers and receives the result, and refs[index + 1] holds one rank or
     * an array of ranks. Ranks are truncated to integers and must be at least 1, else error 6. For
     * an array of ranks, the answers replace the numbers as an array of the same shape.
     */
    public void evaluateRange(Evaluator evaluator, Operand[] refs, int index) {

        cell = refs[index];
        rankArg = refs[index + 1];
        boolean isArray = rankArg.isGrid();
        // A single rank that cannot be made a number reports an argument error for argument 2.
        if (!isArray && !rankArg.toNumber(evaluator)) {
            evaluator.setArgError(2, index);
            return;
        }

        rankLimit = 0;
        CellGrid ary = null;
        if (isArray) {
            if (rankArg.type == Operand.GRID) {
                // A constant array is copied into a separate array so that writing answers into it
                // leaves the constant unchanged.
                if ((rankArg.grid == rankArg.arrayGrid)
                        || (rankArg.arrayGrid == null)) {
                    rankArg.arrayGrid = new CellGrid();
                } 
                rankArg.arrayGrid.copyFrom(rankArg.grid);
            }
            ary = rankArg.arrayGrid;
            for (int i = 0; i < ary.rows(); i++) {
                for (int j = 0; j < ary.cols(); j++) {
                    ComplexCell v = ary.get(i, j);
                    if (FunctionPack.toNumber(evaluator, v)) {
                        // A rank below 1 or above Integer.MAX_VALUE stops with error 6 before any
                        // number is read.
                        if (v.value < 1d || v.value > Integer.MAX_VALUE) {
                            cell.setError((short) 6);
                            return;
                        } else {
                            // Ranks are truncated in place, so 2.7 becomes 2, and this same array
                            // later receives the answers.
                            v.value = (int) v.value;
                            // rankLimit becomes the largest rank, so one pass can answer all of
                            // them.
                            if (v.value > rankLimit) {
                                rankLimit = (int) v.value;
                            }
                        }
                    } else {
                        cell.setError((short) v.value);
                        return;
                    }
                }
            }
        } else {
            // A single rank is truncated by the cast: 3.9 gives 3, and 0.5 gives 0 and so error 6.
            rankLimit = (int) (rankArg.value);
            if (rankLimit <= 0) {
                cell.setError((short) 6);
                return;
            }
        }

        ComplexCell[] values = null;
        // An existing data row length is used as the starting capacity; 0 means there is no array
        // yet.
        // A computed array is walked as a grid of its own, so the buffer below gets a new array.
        if (cell.type == Operand.ARRAY) { cell.grid = cell.arrayGrid; cell.arrayGrid = null; cell.type = Operand.GRID; }
        capacity = cell.type == Operand.ARRAY ? cell.arrayGrid.row(0).length : 0;
        evaluator.evaluateArg(this, 1, index);

        // An error met while walking the numbers is already on the result and is returned as it
        // is.
        if (cell.isError()) {
            return;
        }
        // Fewer numbers than the largest rank gives error 6, e.g. rank 5 over 3 numbers.
        if (sampleCount < rankLimit) {
            cell.setError((short) 6);
            return;
        }

        // Ranks up to 10 were kept sorted during accumulation. Larger ranks are sorted only now.
        if (rankLimit > 10) {
            BuiltinFunc.shellSort(cell.arrayGrid.row(0),
                    sampleCount, false);
        }

        if (isArray) {
            for (int i = 0; i < ary.rows(); i++) {
                for (int j = 0; j < ary.cols(); j++) {
                    ComplexCell nv = ary.get(i, j);
                    // Each rank k is replaced by the k-th smallest number.
                    nv.setNumber(cell.arrayGrid.get(0, (int) nv.value - 1).value);
                }
            }
            cell.resize(1, 1);
            cell.arrayGrid.copyFrom(ary);
        } else {
            // E.g. rank 2 over 4, 1, 3 keeps 1, 3 and reads index 1, giving 3.
            double d = cell.arrayGrid.get(0, rankLimit - 1).value;
            cell.setNumber(d);
        }
    }

    @Override
    void reset() {
        sampleCount = 0;
    }

    @Override
    void accumulate(double v) {

        // Keeps the rankLimit smallest values in ascending order. A new value goes into the next
        // free slot, or over the largest slot once full, then swaps downward. E.g. rankLimit 3
        // with 5, 2, 7, 1 gives 1, 2, 5. sampleCount still counts every value, not only the ones
        // kept.
        if (rankLimit <= 10) { //use simple buffer
            sampleCount++;
            if (sampleCount == 1) {
                // The first value sizes the buffer to exactly rankLimit slots, so later values
                // never grow it.
                cell.resize(1, rankLimit);
                buffer = cell.arrayGrid.row(0);
                buffer[sampleCount - 1].setNumber(v);
            } else {
                // A value is kept while the buffer is still filling, or when it is smaller than
                // the largest value kept; otherwise it is dropped.
                if (sampleCount <= rankLimit || v < buffer[rankLimit - 1].value) {
                    // k is the slot just below the one written: with rankLimit 3, the fourth value
                    // 1 overwrites slot 2 (k = 1) and swaps down to slot 0.
                    int k = ((sampleCount > rankLimit) ? rankLimit : sampleCount) - 2;
                    buffer[k + 1].setNumber(v);
                    while (k >= 0 && v < buffer[k].value) {
                        ComplexCell nv = buffer[k];
                        buffer[k] = buffer[k + 1];
                        buffer[k + 1] = nv;
                        k--;
                    }
                }
            }
            return;
        }

        sampleCount++;
        if (sampleCount > capacity) {
            if (capacity == 0) {
                cell.resize(1, 1); // drop
            }
            // Grows by about one eighth: sampleCount 17 gives 9 * 3 = 27 slots, and the growth is
            // capped at 1024 beyond the count.
            capacity = 9 * (((sampleCount + 7) / 8));
            // E.g. sampleCount 10000 would give 11250 slots, which is capped to 11024.
            if (capacity - sampleCount > 1024) {
                capacity = sampleCount + 1024;
            }
            cell.resize(1, capacity);
            // capacity is set to the length the array actually has after resize.
            capacity = cell.arrayGrid.row(0).length;
            // If the array could not grow, the value is dropped and not counted.
            if (sampleCount > capacity) {
                sampleCount--;
                return;
            }
        }
        if (sampleCount > 0) { //always >0 here
            cell.resize(1, sampleCount);
            cell.arrayGrid.get(0, sampleCount - 1).setNumber(v);
        }
    }

    @Override
    void observe(Operand arg) {
    }
}
