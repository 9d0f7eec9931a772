/*
 * Keeps running pivot-table aggregates in a sparse grid of double blocks and turns them into
 * displayed cell results. initialize, or prepareForCell for a single field, first decides which of
 * seven statistic columns each sheet field needs: sum, non-blank count, maximum, minimum, product,
 * numeric count and sum of squares. It then numbers those columns into entry slots and sizes the
 * blocks. accumulate folds source values into the cell at a row and column, mergeBlock combines
 * two cells, and getStatistic and writeStatistic derive sums, averages, variances and ordering
 * keys from the stored columns. NaN in a slot means no data yet, and a negative value in column 6
 * is a negated error code. updateRange and evaluateReference compute formula-driven cells in the
 * same blocks and cache each result in the cell's slots; computeSummary and computeSummaryRow seed
 * item values of marked fields into a cell.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.InvalidArgumentException;
import java.util.Arrays;

public class StatisticsCalculator {
    /**
     * initialize ORs initFlags[1] into the mask of every non-formula value field when a row or
     * column field uses automatic subtotals; each set bit of a mask later becomes one statistic
     * entry in allocateEntries.
     */
    private static final int[] initFlags = {0, 67, 65, 2, 97, 100,
            104, 112, 32, 97, 97, 97, 97};
    /**
     * Indexed by function number 0 to 10; markDependencies and custom subtotals OR the matching
     * mask into a field's mask so that the columns that function needs get allocated.
     */
    private static final int[] updateFlags = {65, 2, 97, 100, 104,
            112, 32, 97, 97, 97, 97};
    /**
     * Indexed by function number like updateFlags; the selected mask is OR-ed into flagBits, and
     * hasFlag(i) is true only when every bit of stateMasks[i] is set, so index 2 (mask 33) needs
     * both bit 1 and bit 32.
     */
    private static final int[] stateMasks = {1, 2, 33, 4, 8, 16, 32, 97,
            97, 97, 97};
    /**
     * Maps a function number 0 to 10 to the statistic column 0 to 6 that represents it, for
     * example function 3 to column 2 and functions 7 to 10 to column 6; initialize copies the
     * result into typeColumns.
     */
    private static final int[] statColumns = {0, 1, 6, 2, 3, 4, 5, 6, 6, 6, 6};
    /**
     * Sparse grid of blocks, each null until first touched; block (row / blockWidth, col /
     * blockHeight) sits at index blockRow * gridRows + blockCol, and every block holds blockWidth
     * * blockHeight cells of statCount doubles each.
     */
    private double[][] valueGrid;
    /**
     * Divisor for the row in blockIndex and offsetOf, so it is the number of grid rows covered by
     * one block.
     */
    private int blockWidth;
    /**
     * Divisor for the column in blockIndex and offsetOf; set to statCount, 1 or blockWidth
     * depending on how the calculator was prepared.
     */
    private int blockHeight;
    /**
     * Bounds row / blockWidth; ensureCapacity doubles it until the block row of a requested cell
     * fits.
     */
    private int gridColumns;
    /**
     * Bounds col / blockHeight and is the stride between consecutive block rows in valueGrid.
     */
    private int gridRows;
    private PivotTable sheetContext;
    /**
     * For each entry slot, the sheet field index it belongs to; allocateEntries fills statCount
     * valid slots.
     */
    private int[] entryRows;
    /**
     * For each entry slot, its statistic type 0 to 6, which selects the branch taken in accumulate
     * and mergeBlock.
     */
    private int[] entryTypes;
    /**
     * entryIndex[field][type] gives the slot of that statistic within a cell's statCount doubles,
     * or -1 when the field has no such column.
     */
    private int[][] entryIndex;
    /**
     * Union of stateMasks for the functions in use, restarted at 2 by initialize and tested
     * through hasFlag.
     */
    private int flagBits;
    /**
     * Per sheet field, the statistic column that holds its data field's function value; null when
     * the sheet has no value fields.
     */
    private int[] typeColumns;
    /**
     * Per sheet field, true once initialize or markDependencies finds it on a row, column or page
     * area; null when no formulas are involved. evaluateReference skips formula rules that point
     * at marked fields, and the summary methods seed only marked fields.
     */
    private boolean[] dependentCells;
    /**
     * Number of touched fields that are not marked in dependentCells, raised to at least 1; the
     * summary methods multiply seeded numeric item values by it.
     */
    private int pendingCount;
    /**
     * Number of allocated entry slots, which is also the number of doubles stored per cell.
     */
    private int statCount;
    /**
     * Single result object reused by evaluateReference; every call returns this same instance, so
     * a caller must read it before the next call.
     */
    private com.selnotia.util.ComplexCell resultBuffer;
    /**
     * True when initialize received a drop zone; this limits the field scan to that zone, skips
     * the subtotal masks and selects the tall 8192-row block shape.
     */
    private boolean hasTarget;

    /**
     * Only stores the context; initialize or prepareForCell must run before any block access,
     * since they set statCount and the block sizes.
     */
    protected StatisticsCalculator(PivotTable sheetContext) {
        this.sheetContext = sheetContext;
        this.resultBuffer = new com.selnotia.util.ComplexCell();
    }

    /**
     * flagIndex must be 0 to 10, the range of stateMasks.
     */
    protected boolean hasFlag(int flagIndex) {
        return (flagBits & stateMasks[flagIndex]) == stateMasks[flagIndex];
    }

    /**
     * Rebuilds the whole layout for the pivot table: a fresh block grid, then the statistic masks
     * of every sheet field, then entry slots and block size. With no value fields it returns right
     * after resetting the grid, leaving entry tables and flagBits from any earlier run in place.
     */
    protected void initialize(PivotDropZone dropZone) throws InvalidArgumentException {
        hasTarget = dropZone != null;
        // Each call starts from an empty 512 by 2 block grid, so values gathered under an earlier
        // layout are discarded.
        gridColumns = 512;
        gridRows = 2;
        valueGrid = new double[gridColumns * gridRows][];
        PivotFieldInfo fieldInfo = sheetContext.getValueAxis();
        int fieldCount = fieldInfo.size();
        if (fieldCount == 0) {
            return;
        }
        SheetModel sheet = sheetContext.getPivotSheet();
        int itemCount = sheet.size();
        int[] masks = new int[sheet.size()];
        boolean[] touched = null;
        // flagBits restarts at 2, so hasFlag(1) is true after any initialize that gets past the
        // empty check.
        flagBits = 2;
        // dependentCells and touched exist only when the sheet has formula fields; computeSummary
        // and computeSummaryRow use the same formula-count test before reading dependentCells.
        if (sheet.getFormulaCount() > 0) {
            dependentCells = new boolean[sheet.size()];
            touched = new boolean[sheet.size()];
        } else {
            dependentCells = null;
        }
        // For every sheet field that is also a value field, look up the column of its function;
        // fields outside the value axis keep column 0.
        if (sheet.getValueFieldCount() > 0) {
            typeColumns = new int[sheet.size()];

            for (int i = 0; i < sheet.size(); ++i) {
                int position = fieldInfo.indexOf(sheetContext.getPivotField(i));
                if (position >= 0) {
                    typeColumns[i] = statColumns[fieldInfo.get(position).getFunction()];
                }
            }
        } else {
            typeColumns = null;
        }

        // Registers the columns each value field's function needs, walking formula fields down to
        // the fields they refer to.
        for (int f = 0; f < fieldCount; ++f) {
            PivotField field = fieldInfo.get(f);
            markDependencies(fieldInfo.get(f).getSourceField().getCacheField(), field.getFunction(), masks, touched);
        }

        // Scans every sheet field on a drop zone, or only on the given zone when there is a
        // target, to mark it as dependent and, without a target, add subtotal columns.
        for (int index = 0; index < itemCount; ++index) {
            ItemSet axisField = sheetContext.getPivotField(index);
            CellFormat area = axisField.getArea();
            if (area instanceof PivotDropZone && (!hasTarget || area == dropZone)) {
                // The innermost field is skipped when it has no outer fields or an outer field is in outline form
                innermost:
                {
                    // Examples: in [A, B] with no data field, B is innermost, enters the scan and
                    // is kept at once because position 0 is not below size - 2; in [B, D] with the
                    // data field last, B is skipped outright; in [A, B, C], C is skipped only if A
                    // is a non-data field in outline form.
                    if (area.get(area.size() - 1) == axisField || area.size() >= 2 && area.getDataFieldPosition() == area.size() - 1 && area.get(area.size() - 2) == axisField) {
                        if (area.size() != 1 && (area.size() != 2 || area.getDataFieldPosition() == -1)) {
                            int position = 0;
                            while (true) {
                                if (position >= area.size() - 2) {
                                    break innermost;
                                }
                                Cell item = area.get(position);
                                if (!item.isDataField() && ((ItemSet) item).hasOutline()) {
                                    break;
                                }
                                position++;
                            }
                        }
                        // Reached only for a skipped innermost field, which then adds no marks or
                        // masks.
                        continue;
                    }
                }

                // Every field that survives the check is marked as a dependent cell.
                if (dependentCells != null) {
                    dependentCells[axisField.getCacheField().getLegacyNewIndex()] = true;
                }

                if (!hasTarget) {
                    Subtotals.Mode subtotalType = axisField.getSubtotalMode();
                    // Automatic subtotals add the same fixed mask to every non-formula value
                    // field.
                    if (subtotalType == Subtotals.Mode.AUTOMATIC) {
                        for (int f = 0; f < fieldCount; ++f) {
                            PivotField2 cacheField = fieldInfo.get(f).getSourceField().getCacheField();
                            if (!cacheField.isFormula()) {
                                masks[cacheField.getLegacyNewIndex()] |= initFlags[1];
                            }
                        }
                    } else if (subtotalType == Subtotals.Mode.CUSTOM) {
                        // Custom subtotals add the columns of each function the field lists; only
                        // when this field is last in a multi-field area that holds a data field do
                        // they also raise that function's flag bits.
                        for (int f = 0; f < fieldCount; ++f) {
                            PivotField2 cacheField = fieldInfo.get(f).getSourceField().getCacheField();
                            if (!cacheField.isFormula()) {
                                for (int function = 0; function < 11; ++function) {
                                    if (axisField.hasFunction(function)) {
                                        masks[cacheField.getLegacyNewIndex()] |= updateFlags[function];
                                        if (axisField == area.get(area.size() - 1) && area.size() != 1 && area.getDataFieldPosition() != -1) {
                                            flagBits |= stateMasks[function];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (area instanceof PageFieldArea && dependentCells != null) {
                // Page fields need no subtotal columns but are still marked as dependent.
                dependentCells[axisField.getCacheField().getLegacyNewIndex()] = true;
            }
        }

        // Slots are assigned only after all masks are final, because allocateEntries numbers them
        // in a single pass.
        allocateEntries(masks, touched);
        if (hasTarget) {
            // With a target a block is 8192 rows tall and statCount columns wide.
            blockWidth = 8192;
            blockHeight = statCount;
        } else {
            blockWidth = 128;

            // Shrinks square blocks until one holds at most 132000 doubles: with statCount 14, 128
            // gives 229376 and 64 gives 57344, so blocks are 64 by 64; with statCount 0 the loop
            // never runs and 128 stays.
            while (blockWidth * blockWidth * statCount > 132000) {
                blockWidth >>= 1;
            }

            blockHeight = blockWidth;
        }

    }

    /**
     * Turns the per-field masks into entry slots numbered field by field, so the statistics of one
     * field are contiguous and ordered by type. It also counts pendingCount; masks and touched
     * come from the caller's markDependencies pass.
     */
    private void allocateEntries(int[] masks, boolean[] touched) {
        int fieldCount = sheetContext.getPivotSheet().size();
        pendingCount = 0;

        int i;
        for (i = 0; i < fieldCount; ++i) {
            // A touched field always ends up with a non-zero mask, so it owns at least one column.
            if (touched != null && touched[i]) {
                if (masks[i] == 0) {
                    masks[i] |= 65;
                }

                // Counted only when dependentCells exists; when nothing is counted pendingCount is
                // forced to 1, which leaves seeded values unscaled.
                if (dependentCells != null && !dependentCells[i]) {
                    ++pendingCount;
                }
            }
        }

        if (pendingCount <= 0) {
            pendingCount = 1;
        }

        // Seven slots per field is the upper bound, so the iterator may yield only the values 1 to
        // 7 for each mask.
        entryRows = new int[fieldCount * 7];
        entryTypes = new int[fieldCount * 7];
        entryIndex = new int[fieldCount][];
        statCount = 0;

        int j;
        for (i = 0; i < fieldCount; ++i) {
            // -1 marks a statistic the field lacks; writeStatistic, evaluateReference and the
            // summary methods test for it before using certain columns.
            entryIndex[i] = new int[7];

            for (j = 0; j < 7; ++j) {
                entryIndex[i][j] = -1;
            }
        }

        for (i = 0; i < fieldCount; ++i) {
            com.selnotia.util.BitIterator mask = new com.selnotia.util.BitIterator(masks[i]);

            // Each value j from the iterator becomes type j - 1, and the loop's update step
            // records the slot in entryIndex before statCount moves on. Example: a field whose
            // iterator yields 1 and 6 gets types 0 and 5 in two consecutive slots.
            for (; mask.hasNext(); entryIndex[i][j - 1] = statCount++) {
                j = mask.next();
                entryRows[statCount] = i;
                entryTypes[statCount] = j - 1;
            }
        }

    }

    /**
     * Adds to masks the columns a value field needs. A formula field is walked through every field
     * its formula refers to, nested formulas included, each referenced field getting the fixed
     * mask and a touched mark; a plain field gets its function's mask and flag bits. fieldIndex is
     * the function number and indexes the 11-entry tables. Throws InvalidArgumentException when a
     * formula reaches a formula already on the walk's stack.
     */
    private void markDependencies(PivotField2 field, int fieldIndex, int[] masks, boolean[] touched)
            throws InvalidArgumentException {
        SheetModel sheet = sheetContext.getPivotSheet();
        int legacyIndex = field.getLegacyNewIndex();
        if (field.isFormula()) {
            // Explicit stacks replace recursion: fieldStack holds the legacy index per level and
            // resumeStack the next rule to visit when the walk returns to that level; both are
            // sized by the sheet's formula count.
            int[] fieldStack = new int[sheet.getFormulaCount()];
            int[] resumeStack = new int[sheet.getFormulaCount()];
            PivotField2 current = field;
            masks[legacyIndex] = 65;
            int depth = 0;
            fieldStack[0] = current.getLegacyNewIndex();
            resumeStack[0] = 0;

            int previousDepth;
            do {
                PivotOp.OpItem formula = ((FormulaField) current).getFormula();
                if (formula.size() > 0) {
                    // Resumes the current formula at the rule after the one that descended into a
                    // nested formula.
                    for (int k = resumeStack[depth]; k < formula.size(); ++k) {
                        RangeRef rule = formula.get(k);
                        if (!rule.isInvalid()) {
                            current = rule.getField();
                            int childIndex = current.getLegacyNewIndex();
                            // touched is written without a null check, so callers must supply it
                            // whenever a formula field is walked.
                            touched[childIndex] = true;
                            masks[childIndex] |= 65;
                            if (current.isFormula()) {
                                int nestedIndex = current.getLegacyNewIndex();

                                // A formula field that is already on the stack refers to itself
                                for (int level = 0; level < depth; ++level) {
                                    if (nestedIndex == fieldStack[level]) {
                                        throw new InvalidArgumentException("BadFormula");
                                    }
                                }

                                // Descending saves k + 1 as this level's resume point, then raises
                                // depth twice so the decrement at the loop's end leaves it on the
                                // new level. Example: at depth 0 a nested formula at rule 2 stores
                                // resume 3, writes fieldStack[1], and the next pass runs at depth
                                // 1.
                                resumeStack[depth] = k + 1;
                                ++depth;
                                fieldStack[depth] = nestedIndex;
                                ++depth;
                                break;
                            }

                            CellFormat area = sheetContext.getPivotField(childIndex).getArea();
                            if ((area instanceof PivotDropZone || area instanceof PageFieldArea) && dependentCells != null) {
                                dependentCells[childIndex] = true;
                            }
                        }
                    }
                }

                // After a descent, fieldStack[depth - 1] is the new nested field; after a formula
                // is finished, it is the parent, so the walk resumes there.
                if (depth > 0) {
                    current = sheet.getField(fieldStack[depth - 1]);
                }

                // The loop ends after a pass that finishes at depth 0, when depth drops to -1.
                previousDepth = depth;
                --depth;
            } while (previousDepth > 0);
        } else {
            // A plain field needs only the columns of its own function.
            flagBits |= stateMasks[fieldIndex];
            masks[legacyIndex] |= updateFlags[fieldIndex];
            if (touched != null) {
                touched[legacyIndex] = true;
            }
        }

    }

    /**
     * Resets the calculator for one field and function: a fresh grid, masks for just that field,
     * and one-column-wide blocks of 8192 rows. dependentCells is recreated only for a formula
     * field and is otherwise left null.
     */
    protected void prepareForCell(PivotField2 field, int type) throws InvalidArgumentException {
        gridColumns = 512;
        gridRows = 2;
        valueGrid = new double[gridColumns * gridRows][];
        SheetModel sheet = sheetContext.getPivotSheet();
        statCount = 0;
        int[] masks = new int[sheet.size()];
        boolean[] touched = null;
        dependentCells = null;
        if (field.isFormula()) {
            dependentCells = new boolean[sheet.size()];
            touched = new boolean[sheet.size()];
        }

        markDependencies(field, type, masks, touched);
        allocateEntries(masks, touched);
        blockWidth = 8192;
        blockHeight = 1;
    }

    /**
     * Grows the grid so the block holding (row, col) exists. Each overflowing dimension doubles
     * until it covers the block position; with blockWidth 64, row 40000 gives block row 625, so
     * gridColumns grows from 512 to 1024. Existing blocks keep their block coordinates in the
     * larger array.
     */
    private final void ensureCapacity(int row, int col) {
        int blockRow = row / blockWidth;
        int blockCol = col / blockHeight;
        boolean rowOverflow = blockRow >= gridColumns;
        boolean colOverflow = blockCol >= gridRows;
        if (rowOverflow || colOverflow) {
            int newColumns = gridColumns;
            int newRows = gridRows;
            if (rowOverflow) {
                do {
                    newColumns *= 2;
                } while (blockRow >= newColumns);
            }

            if (colOverflow) {
                do {
                    newRows *= 2;
                } while (blockCol >= newRows);
            }

            double[][] grown = new double[newColumns * newRows][];
            int rowStride = newRows / gridRows;

            // Old index i is block (i / gridRows, i % gridRows) and moves to i / gridRows *
            // newRows + i % gridRows. Example: gridRows 2, newRows 4 and i = 5 is block (2, 1),
            // which lands at 9.
            for (int i = gridColumns * gridRows; --i >= 0; grown[i / gridRows * newRows + i % gridRows] = valueGrid[i]) {
            }

            // flush runs against the old grid before the fields switch to the new size and array.
            flush();
            trimGrid(grown, newColumns, newRows);
            gridColumns = newColumns;
            gridRows = newRows;
            valueGrid = grown;
        }

    }

    protected void flush() {
        trimGrid(valueGrid, gridColumns, gridRows);
    }

    private void trimGrid(double[][] grid, int columns, int rows) {
    }

    /**
     * Example: blockWidth 64, blockHeight 64, rows 2, row 70 and col 3 give 1 * 2 + 0 = 2.
     */
    private int blockIndex(int row, int col, int columns, int rows) {
        return row / blockWidth * rows + col / blockHeight;
    }

    /**
     * New blocks are NaN-filled because NaN means no data throughout the class; accumulate,
     * mergeBlock and writeStatistic all treat a NaN slot as empty.
     */
    private double[] getOrCreateBlock(double[][] grid, int row, int col, int columns, int rows) {
        int index = blockIndex(row, col, columns, rows);
        if (grid[index] == null) {
            grid[index] = new double[blockWidth * blockHeight * statCount];
            Arrays.fill(grid[index], Double.NaN);
        }

        return grid[index];
    }

    /**
     * Every read and write of cell data goes through here, so the grid grows on demand and a
     * missing block is created instead of being returned as null.
     */
    protected double[] getBlock(int row, int col) {
        ensureCapacity(row, col);
        return getOrCreateBlock(valueGrid, row, col, gridColumns, gridRows);
    }

    /**
     * Example: (70, 3) with 64 by 64 blocks and statCount 14 gives (6 * 64 + 3) * 14 = 5418, the
     * first of that cell's 14 doubles.
     */
    protected int offsetOf(int row, int col) {
        int localRow = row % blockWidth;
        int localCol = col % blockHeight;
        return (localRow * blockHeight + localCol) * statCount;
    }

    /**
     * type must be 0 to 6; the result is -1 when the field lacks that column.
     */
    protected int entryOf(int rowIndex, short type) {
        return entryIndex[rowIndex][type];
    }

    /**
     * Folds the value each non-formula entry's field has at item fieldIndex into cell (row, col).
     * Inside the switch, continue finishes the entry, while break falls to the error step below,
     * which casts the value to IntItem; every break path is taken for IntItem values. Numbers and
     * dates count as numeric, blanks are ignored, and other values start an empty column at 0.0.
     */
    protected void accumulate(int row, int col, int fieldIndex) {
        double[] block = getBlock(row, col);
        int offset = offsetOf(row, col);
        SheetModel sheet = sheetContext.getPivotSheet();

        for (int e = 0; e < statCount; ++e) {
            PivotField2 field = sheet.getField(entryRows[e]);
            if (!field.isFormula()) {
                int type = entryTypes[e];
                double current = block[offset + e];
                Value value = field.getValue(fieldIndex);
                switch (type) {
                    // Sum: the first numeric value replaces NaN and later ones add; a non-numeric,
                    // non-blank first value sets 0.0 so the cell is no longer empty.
                    case 0:
                        if (Double.isNaN(current)) {
                            if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                                if (value instanceof IntItem) {
                                    break;
                                }
                                if (!(value instanceof BlankItem)) {
                                    block[offset + e] = 0.0;
                                }
                                continue;
                            }

                            block[offset + e] = value.getNumber();
                            continue;
                        }

                        if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                            if (value instanceof IntItem) {
                                break;
                            }
                            continue;
                        }

                        block[offset + e] += value.getNumber();
                        continue;
                    // Count of non-blank values of any kind; this branch never reaches the error
                    // step.
                    case 1:
                        if (Double.isNaN(current)) {
                            if (!(value instanceof BlankItem)) {
                                block[offset + e] = 1.0;
                            }
                            continue;
                        }

                        if (!(value instanceof BlankItem)) {
                            ++block[offset + e];
                        }
                        continue;
                    // Maximum, with the same empty handling as the sum.
                    case 2: {
                        if (Double.isNaN(current)) {
                            if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                                if (value instanceof IntItem) {
                                    break;
                                }
                                if (!(value instanceof BlankItem)) {
                                    block[offset + e] = 0.0;
                                }
                                continue;
                            }

                            block[offset + e] = value.getNumber();
                            continue;
                        }

                        if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                            if (value instanceof IntItem) {
                                break;
                            }
                            continue;
                        }

                        double l = value.getNumber();
                        // A stored 0.0 with a numeric count of 0 is only the placeholder from a
                        // non-numeric value, so the first real number replaces it: text then -5
                        // gives -5, not 0. Type 5 slots follow types 2 to 4 of the same field, so
                        // the count read here excludes the current value; this slot must be
                        // allocated.
                        if (!(current < l) && (current != 0.0 || block[offset + entryOf(entryRows[e], (short) 5)] != 0.0)) {
                            continue;
                        }
                        block[offset + e] = l;
                        continue;
                    }
                    // Minimum, with the same empty handling as the sum.
                    case 3:
                        if (Double.isNaN(current)) {
                            if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                                if (value instanceof IntItem) {
                                    break;
                                }
                                if (!(value instanceof BlankItem)) {
                                    block[offset + e] = 0.0;
                                }
                                continue;
                            }

                            block[offset + e] = value.getNumber();
                            continue;
                        }

                        if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                            if (value instanceof IntItem) {
                                break;
                            }
                            continue;
                        }

                        // Same placeholder rule as the maximum, with the comparison reversed.
                        if (!(current > value.getNumber()) && (current != 0.0 || block[offset + entryOf(entryRows[e], (short) 5)] != 0.0)) {
                            continue;
                        }
                        block[offset + e] = value.getNumber();
                        continue;
                    // Product, with the same empty handling as the sum.
                    case 4:
                        if (Double.isNaN(current)) {
                            if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                                if (value instanceof IntItem) {
                                    break;
                                }
                                if (!(value instanceof BlankItem)) {
                                    block[offset + e] = 0.0;
                                }
                                continue;
                            }

                            block[offset + e] = value.getNumber();
                            continue;
                        }

                        if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                            if (value instanceof IntItem) {
                                break;
                            }
                            continue;
                        }

                        // The placeholder 0.0 with a numeric count of 0 is replaced rather than
                        // multiplied, so text then 3 then 4 gives 12, not 0.
                        if (current == 0.0 && block[offset + entryOf(entryRows[e], (short) 5)] == 0.0) {
                            block[offset + e] = value.getNumber();
                            continue;
                        }

                        block[offset + e] *= value.getNumber();
                        continue;
                    // Counts numbers and dates only; this branch never reaches the error step, so
                    // errors are not counted.
                    case 5:
                        if (Double.isNaN(current)) {
                            if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                                if (!(value instanceof BlankItem)) {
                                    block[offset + e] = 0.0;
                                }
                                continue;
                            }

                            block[offset + e] = 1.0;
                            continue;
                        }

                        if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                            continue;
                        }

                        ++block[offset + e];
                        continue;
                    // Sum of squares shares its slot with the error marker: squares are never
                    // negative, so a negative value means an error was stored and later values are
                    // ignored.
                    case 6: {
                        if (Double.isNaN(current)) {
                            if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                                if (value instanceof IntItem) {
                                    break;
                                }
                                if (!(value instanceof BlankItem)) {
                                    block[offset + e] = 0.0;
                                }
                                continue;
                            }

                            double l = value.getNumber();
                            block[offset + e] = l * l;
                            continue;
                        }

                        if (current < 0.0) {
                            continue;
                        }

                        if (!(value instanceof DoubleItem) && !(value instanceof DateTimeValue)) {
                            if (!(value instanceof IntItem)) {
                                continue;
                            }
                            break;
                        }

                        double l = value.getNumber();
                        block[offset + e] += l * l;
                        continue;
                    }
                    default:
                        break;
                }

                // Error codes are stored negated in the column of statistic 6
                int errorEntry = entryOf(entryRows[e], (short) 6);
                double errorValue = block[offset + errorEntry];
                // Only the first error is kept: NaN or a non-negative sum of squares is replaced,
                // an existing negative code is not. Example: result code 3 is stored as -3.0. The
                // field's type 6 slot must be allocated for this step.
                if (Double.isNaN(errorValue) || errorValue >= 0.0) {
                    block[offset + errorEntry] = -((IntItem) value).getResultCode();
                }
            }
        }
    }

    /**
     * Combines one cell's statistics (source at sourceOffset) into another (target at
     * targetOffset) entry by entry, skipping formula fields. A NaN target takes the source, and a
     * NaN source changes nothing. Unlike accumulate, maximum, minimum and product here do not
     * apply the 0.0 placeholder rule.
     */
    protected void mergeBlock(double[] target, int targetOffset, double[] source, int sourceOffset) {
        SheetModel sheet = sheetContext.getPivotSheet();
        for (int e = 0; e < statCount; ++e) {
            PivotField2 field = sheet.getField(entryRows[e]);
            if (!field.isFormula()) {
                int type = entryTypes[e];
                double d1 = target[targetOffset + e];
                double d2 = source[sourceOffset + e];
                switch (type) {
                    // Sums, non-blank counts and numeric counts simply add.
                    case 0:
                    case 1:
                    case 5:
                        if (Double.isNaN(d1)) {
                            if (!Double.isNaN(d2)) {
                                target[targetOffset + e] = d2;
                            }
                            break;
                        }

                        if (!Double.isNaN(d2)) {
                            target[targetOffset + e] += d2;
                        }
                        break;
                    // Maximum and minimum keep the larger or smaller of two non-NaN values.
                    case 2:
                        if (Double.isNaN(d1)) {
                            if (!Double.isNaN(d2)) {
                                target[targetOffset + e] = d2;
                            }
                            break;
                        }

                        if (!Double.isNaN(d2) && d1 < d2) {
                            target[targetOffset + e] = d2;
                        }
                        break;
                    case 3:
                        if (Double.isNaN(d1)) {
                            if (!Double.isNaN(d2)) {
                                target[targetOffset + e] = d2;
                            }
                            break;
                        }

                        if (!Double.isNaN(d2) && d1 > d2) {
                            target[targetOffset + e] = d2;
                        }
                        break;
                    // Products of the two cells multiply.
                    case 4:
                        if (Double.isNaN(d1)) {
                            if (!Double.isNaN(d2)) {
                                target[targetOffset + e] = d2;
                            }
                            break;
                        }

                        if (!Double.isNaN(d2)) {
                            target[targetOffset + e] *= d2;
                        }
                        break;
                    // An error already in the target wins; otherwise a source error replaces the
                    // sum, and two sums add. Example: target 20 with source -4 gives -4, and
                    // target -4 stays -4.
                    case 6:
                        if (Double.isNaN(d1)) {
                            if (!Double.isNaN(d2)) {
                                target[targetOffset + e] = d2;
                            }
                            break;
                        }

                        if (!(d1 < 0.0) && !Double.isNaN(d2)) {
                            if (d2 >= 0.0) {
                                target[targetOffset + e] += d2;
                                break;
                            }

                            target[targetOffset + e] = d2;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns a value used to order cells by a function type. An empty cell gives plus or minus
     * Double.MAX_VALUE, depending on useMaximum. For types 1 and 6 "empty" means a NaN value
     * column; for the others it means a NaN error column. An error gives 0.999999999999999 times
     * that bound, so errors order just inside empty cells. Here the count for types 2 and 7 to 10
     * is read from column 5.
     */
    protected double getStatistic(int row, int col, int fieldIndex, int type, boolean useMaximum) {
        double[] block = getBlock(row, col);
        int offset = offsetOf(row, col);

        // Maps the type to the column holding its basic value: type 1 reads column 1, 3 reads 2, 4
        // reads 3, 5 reads 4, 6 reads 5, and every other type reads the sum in column 0.
        int first;
        switch (type) {
            case 1:
                first = entryIndex[fieldIndex][1];
                break;
            case 3:
                first = entryIndex[fieldIndex][2];
                break;
            case 4:
                first = entryIndex[fieldIndex][3];
                break;
            case 5:
                first = entryIndex[fieldIndex][4];
                break;
            case 6:
                first = entryIndex[fieldIndex][5];
                break;
            default:
                first = entryIndex[fieldIndex][0];
                break;
        }

        // second and fourth both name column 6: second is read as the error marker, fourth as the
        // sum of squares; third is the numeric count.
        int second = entryIndex[fieldIndex][6];
        int third = entryIndex[fieldIndex][5];
        int fourth = entryIndex[fieldIndex][6];
        // -1.7976931348623157E308 equals -Double.MAX_VALUE, so empty cells sort to whichever end
        // useMaximum selects.
        double defaultValue = useMaximum ? Double.MAX_VALUE : -1.7976931348623157E308;
        switch (type) {
            case 0:
            case 3:
            case 4:
            case 5:
                if (Double.isNaN(block[offset + second])) {
                    return defaultValue;
                }

                if (block[offset + second] < 0.0) {
                    return 0.999999999999999 * defaultValue;
                }
                break;
            case 1:
            case 6:
                if (Double.isNaN(block[offset + first])) {
                    return defaultValue;
                }
                break;
            case 2:
                if (Double.isNaN(block[offset + second])) {
                    return defaultValue;
                }

                if (block[offset + second] < 0.0) {
                    return 0.999999999999999 * defaultValue;
                }

                // Average as sum over numeric count, for example 6 / 2 = 3.
                return block[offset + first] / block[offset + third];
            case 7:
                if (Double.isNaN(block[offset + second])) {
                    return defaultValue;
                }

                if (!(block[offset + second] < 0.0) && !(block[offset + third] <= 1.0)) {
                    // Sample standard deviation from (sumSq * n - sum * sum) / (n * (n - 1)):
                    // values 2 and 4 give (20 * 2 - 36) / 2 = 2, so the root of 2. A count of 1 or
                    // less orders like an error.
                    return Math.sqrt((block[offset + fourth] * block[offset + third] - block[offset + first] * block[offset + first]) / (block[offset + third] * (block[offset + third] - 1.0)));
                }

                return 0.999999999999999 * defaultValue;
            case 8:
                if (Double.isNaN(block[offset + second])) {
                    return defaultValue;
                }

                if (block[offset + second] < 0.0) {
                    return 0.999999999999999 * defaultValue;
                }

                // Population form divides by n * n: the same values give 4 / 4 = 1, whose root is
                // 1.
                return Math.sqrt((block[offset + fourth] * block[offset + third] - block[offset + first] * block[offset + first]) / (block[offset + third] * block[offset + third]));
            case 9:
                if (Double.isNaN(block[offset + second])) {
                    return defaultValue;
                }

                if (!(block[offset + second] < 0.0) && !(block[offset + third] <= 1.0)) {
                    // Sample variance, the type 7 value without the root: 2 for the example
                    // values.
                    return (block[offset + fourth] * block[offset + third] - block[offset + first] * block[offset + first]) / (block[offset + third] * (block[offset + third] - 1.0));
                }

                return 0.999999999999999 * defaultValue;
            case 10:
                if (Double.isNaN(block[offset + second])) {
                    return defaultValue;
                }

                if (block[offset + second] < 0.0) {
                    return 0.999999999999999 * defaultValue;
                }

                // Population variance, the type 8 value without the root: 1 for the example
                // values.
                return (block[offset + fourth] * block[offset + third] - block[offset + first] * block[offset + first]) / (block[offset + third] * block[offset + third]);
            default:
                break;
        }

        // Types 0, 1 and 3 to 6 return the raw column chosen above.
        return block[offset + first];
    }

    /**
     * Writes the displayed result of function type for cell (row, col) and field fieldIndex into
     * out. Column 6 is read first: NaN gives an empty result and a negative value a negated error
     * code. Types 1 and 6, which only count values, show a stored error only when showErrors is
     * set.
     */
    protected void writeStatistic(com.selnotia.util.ComplexCell out, int row, int col, int fieldIndex, int type, boolean showErrors) {
        double[] block = getBlock(row, col);
        int offset = offsetOf(row, col);
        double defaultError = 0.0;
        // A field without a column 6 slot keeps 0.0 here, so it is treated as present and free of
        // errors.
        int formulaOffset = entryIndex[fieldIndex][6];
        if (formulaOffset != -1) {
            defaultError = block[offset + formulaOffset];
        }

        if (Double.isNaN(defaultError)) {
            out.setEmpty();
        } else {
            switch (type) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                    if (defaultError < 0.0) {
                        out.setError((short) ((int) (-defaultError)));
                        return;
                    }
                    break;
                case 1:
                case 6:
                    if (showErrors && defaultError < 0.0) {
                        out.setError((short) ((int) (-defaultError)));
                        return;
                    }
                    break;
                default:
                    break;
            }

            switch (type) {
                case 0:
                    out.setNumber(block[offset + entryIndex[fieldIndex][0]]);
                    break;
                case 1: {
                    double sum = block[offset + entryIndex[fieldIndex][1]];
                    if (Double.isNaN(sum)) {
                        out.setEmpty();
                    } else {
                        out.setNumber(sum);
                    }
                    break;
                }
                case 2: {
                    double count = block[offset + entryIndex[fieldIndex][5]];
                    // An average over no numeric values yields error code 2.
                    if (count == 0.0) {
                        out.setError((short) 2);
                    } else {
                        out.setNumber(block[offset + entryIndex[fieldIndex][0]] / count);
                    }
                    break;
                }
                case 3:
                    out.setNumber(block[offset + entryIndex[fieldIndex][2]]);
                    break;
                case 4:
                    out.setNumber(block[offset + entryIndex[fieldIndex][3]]);
                    break;
                case 5: {
                    double product = block[offset + entryIndex[fieldIndex][4]];
                    // An overflowed product yields error code 6.
                    if (Double.isInfinite(product)) {
                        out.setError((short) 6);
                    } else {
                        out.setNumber(product);
                    }
                    break;
                }
                case 6: {
                    double m = block[offset + entryIndex[fieldIndex][5]];
                    if (Double.isNaN(m)) {
                        out.setEmpty();
                    } else {
                        out.setNumber(m);
                    }
                    break;
                }
                case 7:
                case 8:
                case 9:
                case 10: {
                    double count = block[offset + entryIndex[fieldIndex][5]];
                    // Sample forms need two values and population forms one; fewer yields error
                    // code 2. Example: a single value 5 gives error 2 for types 7 and 9, but 0 for
                    // types 8 and 10.
                    if (count == 0.0 || count == 1.0 && (type == 7 || type == 9)) {
                        out.setError((short) 2);
                        return;
                    }
                    double sum = block[offset + entryIndex[fieldIndex][0]];
                    double sumOfSquares = block[offset + entryIndex[fieldIndex][6]];
                    switch (type) {
                        case 7:
                            out.setNumber(Math.sqrt((sumOfSquares * count - sum * sum) / (count * (count - 1.0))));
                            break;
                        case 8:
                            out.setNumber(Math.sqrt((sumOfSquares * count - sum * sum) / (count * count)));
                            break;
                        case 9:
                            out.setNumber((sumOfSquares * count - sum * sum) / (count * (count - 1.0)));
                            break;
                        case 10:
                            out.setNumber((sumOfSquares * count - sum * sum) / (count * count));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * Computes a calculated field's value for one cell and caches it in that cell's column 0 and
     * error slots. axisMode 0 maps row and col through the row and column areas, 1 through the row
     * area, 2 through the column area, and 3 uses them directly. Referenced formula fields that
     * are still empty are computed first by recursion on the same cell.
     */
    protected void updateRange(int row, int col, PivotOp formula, PivotDropZone dropZone, int axisMode) {
        ItemChain xField = axisMode != 3 ? (axisMode != 2 ? this.sheetContext.getRowArea().getItem(row) : this.sheetContext.getColumnArea().getItem(row)) : null;
        ItemChain yField = axisMode != 0 ? null : this.sheetContext.getColumnArea().getItem(col);
        int phantomRow = xField != null ? xField.getIndex() : row;
        int phantomCol = yField != null ? yField.getIndex() : col;
        FormulaField owner = (FormulaField) ((PivotOp.OpItem) formula).getOwner();
        double[] block = this.getBlock(phantomRow, phantomCol);
        int offset = this.offsetOf(phantomRow, phantomCol);
        int valueEntry = this.entryIndex[owner.getLegacyNewIndex()][0];
        int errorEntry = this.entryIndex[owner.getLegacyNewIndex()][6];
        // Proceeds only without a stored error; a NaN value then means the cell has not been
        // computed, so repeated calls evaluate once.
        if (Double.isNaN(block[offset + errorEntry]) || !(block[offset + errorEntry] < 0.0)) {
            if (Double.isNaN(block[offset + valueEntry])) {
                // zeroInputs makes every referenced field read as 0 with no error. It is set only
                // in mode 0: for a first-level total row crossed with a column total not at level
                // 1 or the grand total, needing a single value field or data fields on the row
                // area; or for a data item row whose field uses item values, crossed with such a
                // column.
                boolean zeroInputs = false;
                if (axisMode == 0) {
                    if (xField.isTotal() && (yField.isTotal() && yField.getLevel() != 1 || yField.isGrandTotal())) {
                        if (this.sheetContext.getValueAxis().size() == 1) {
                            if (xField.getLevel() == 1) {
                                zeroInputs = true;
                            }
                        } else if (this.sheetContext.getRowArea().hasDataFields() && xField.getLevel() == 1) {
                            zeroInputs = true;
                        }
                    } else if (xField.isDataItem() && (this.sheetContext.getRowArea().hasDataFields() || this.sheetContext.getValueAxis().size() == 1) && this.sheetContext.getValueAxis().get(xField.getDataFieldIndex()).getSourceField().usesItemValues() && (yField.isTotal() && yField.getLevel() != 1 || yField.isGrandTotal())) {
                        zeroInputs = true;
                    }
                }

                com.selnotia.spreadsheet.WorkbookEditor editor = this.sheetContext.getWorkbook().getCalcChain();
                RangeRef.RangeRefArray formatGroup = formula.getRules();
                // The rule buffer is borrowed from the context and handed back at the end; a
                // missing or empty rule list clears it.
                FormulaParser buffer = this.sheetContext.obtainRuleBuffer(true);
                if (formatGroup != null && formatGroup.size() != 0) {
                    buffer.load(formatGroup);
                } else {
                    buffer.clear();
                }

                for (int i = 0; i < buffer.count(); ++i) {
                    RangeRef rule = buffer.getRule(i);
                    // An invalid reference feeds value 0 with error 4 into the evaluation.
                    if (rule.isInvalid()) {
                        rule.setValue(0.0);
                        rule.setError(4.0);
                    } else {
                        PivotField2 field = rule.getField();
                        int legacyIndex = field.getLegacyNewIndex();
                        int fieldValueEntry;
                        // Inside expanded subtotal cells a referenced field is read through its
                        // function's column; everywhere else through its sum in column 0.
                        if (axisMode != 3 && (xField.isSubtotal() || yField != null && yField.isSubtotal()) && (yField == null || yField.isExpanded()) && xField.isExpanded()) {
                            fieldValueEntry = this.entryIndex[legacyIndex][this.typeColumns[legacyIndex]];
                        } else {
                            fieldValueEntry = this.entryIndex[legacyIndex][0];
                        }

                        int fieldErrorEntry = this.entryIndex[legacyIndex][6];
                        if (zeroInputs) {
                            rule.setValue(0.0);
                            rule.setError(0.0);
                        } else if (!Double.isNaN(block[offset + fieldErrorEntry]) && block[offset + fieldErrorEntry] < 0.0 || !Double.isNaN(block[offset + fieldValueEntry])) {
                            // A stored error or value is reused; errors are stored negated, so
                            // -error turns -4.0 back into 4 for the evaluator.
                            rule.setValue(block[offset + fieldValueEntry]);
                            double error = block[offset + fieldErrorEntry];
                            rule.setError(error >= 0.0 ? 0.0 : -error);
                        } else if (field.isFormula()) {
                            // An uncomputed formula field is computed now, then read from the same
                            // slots the recursive call filled.
                            this.updateRange(row, col, ((FormulaField) field).getFormula(), dropZone, axisMode);
                            rule.setValue(block[offset + fieldValueEntry]);
                            double error = block[offset + fieldErrorEntry];
                            rule.setError(error >= 0.0 ? 0.0 : -error);
                        } else {
                            rule.setValue(0.0);
                            rule.setError(0.0);
                        }
                    }
                }

                // The evaluator's error takes priority: the value is forced to 0.0 and the error
                // stored negated, and either outcome stops later calls from recomputing the cell.
                editor.evaluate(formula.getExpression(), this.sheetContext.getEvaluationContext(), buffer);
                if (buffer.getError() != 0.0) {
                    block[offset + errorEntry] = -buffer.getError();
                    block[offset + valueEntry] = 0.0;
                } else {
                    block[offset + errorEntry] = 0.0;
                    block[offset + valueEntry] = buffer.getValue();
                }

                this.sheetContext.releaseRuleBuffer(buffer);
            }
        }
    }

    /**
     * Evaluates the reference formula attached to selection for one cell, returning the result in
     * resultBuffer and caching it in the cell's slots. The field comes from fieldIndex when it is
     * not negative, otherwise from the cell's data field; a formula data field is evaluated once
     * for each rule's field, skipping invalid rules and fields marked in dependentCells. Each
     * reference resolves to another cell, which is computed first, and its cached value feeds the
     * expression.
     */
    protected com.selnotia.util.ComplexCell evaluateReference(int row, int col, PivotSelection selection, int fieldIndex, ItemSet axisField, int axisMode) {
        // Modes 0 and 1 use the row area, 2 the column area and 3 no area; only mode 0 adds the
        // column area as a second axis.
        PivotDropZone primaryArea = axisMode != 0 && axisMode != 1 ? (axisMode != 2 ? null : this.sheetContext.getColumnArea()) : this.sheetContext.getRowArea();
        PivotDropZone secondaryArea = axisMode != 0 ? null : this.sheetContext.getColumnArea();
        ItemChain primaryItem = axisMode != 3 ? primaryArea.getItem(row) : null;
        ItemChain secondaryItem = secondaryArea != null ? secondaryArea.getItem(col) : null;
        int blockRow = axisMode != 3 ? primaryItem.getIndex() : row;
        int blockCol = secondaryArea != null ? secondaryItem.getIndex() : col;
        PivotOp.OpEntry formatGroup = (PivotOp.OpEntry) selection.getFormats();
        // In mode 0 the value field is picked by the row item, else the column item, else index 0;
        // in modes 1 and 2 by the primary item when its area holds data fields, otherwise, as in
        // mode 3, it is axisField's data field.
        PivotField2 field = (axisMode != 0 ? (axisMode != 3 ? (primaryArea.hasDataFields() ? this.sheetContext.getValueAxis().get(primaryItem.getDataFieldIndex()) : axisField.getDataField()) : axisField.getDataField())
                : this.sheetContext.getValueAxis().get(primaryArea.hasDataFields() ? primaryItem.getDataFieldIndex() : (secondaryArea.hasDataFields() ? secondaryItem.getDataFieldIndex() : 0))).getSourceField().getCacheField();
        RangeRef.RangeRefArray formulaRules = null;
        int ruleCount = 1;
        boolean isFormula = false;
        if (fieldIndex >= 0) {
            field = this.sheetContext.getPivotSheet().getField(fieldIndex);
        } else if (isFormula = field.isFormula()) {
            FormulaField formulaField = (FormulaField) field;
            ruleCount = formulaField.getFormula().size();
            // A formula with no rules returns resultBuffer unchanged, still holding whatever the
            // previous call left in it.
            if (ruleCount <= 0) {
                return this.resultBuffer;
            }

            formulaRules = formulaField.getFormula().getRules();
        } else {
            fieldIndex = field.getLegacyNewIndex();
        }

        for (int ruleIndex = 0; ruleIndex < ruleCount; ++ruleIndex) {
            if (formulaRules != null) {
                RangeRef formulaRule = formulaRules.get(ruleIndex);
                if (formulaRule.isInvalid()) {
                    continue;
                }

                field = formulaRule.getField();
                if (this.dependentCells != null && this.dependentCells[field.getLegacyNewIndex()]) {
                    continue;
                }
            }

            double[] block = this.getBlock(blockRow, blockCol);
            int offset = this.offsetOf(blockRow, blockCol);
            int legacyIndex = field.getLegacyNewIndex();
            int valueEntry = this.entryIndex[legacyIndex][this.typeColumns[legacyIndex]];
            int sumEntry = this.entryIndex[legacyIndex][0];
            int errorEntry = this.entryIndex[legacyIndex][6];
            double errorValue = block[offset + errorEntry];
            // A stored error or value is returned at once without evaluating again.
            if (!Double.isNaN(errorValue) && errorValue < 0.0 || !Double.isNaN(block[offset + valueEntry])) {
                // This exact value in the error slot returns error 4 and sets both
                // circular-reference flags.
                if (errorValue == -1.23456789E8) {
                    this.resultBuffer.setError((short) 4);
                    this.sheetContext.getValueAxis().setCircularReference(true);
                    this.sheetContext.setCircularReference(true);
                } else if (errorValue < 0.0) {
                    this.resultBuffer.setError((short) ((int) (-errorValue)));
                } else {
                    this.resultBuffer.setNumber(block[offset + valueEntry]);
                }

                return this.resultBuffer;
            }

            // While the value axis is flagged circular, error 4 is preset in the result and stored
            // as -4.0, but evaluation still proceeds and may overwrite both.
            if (this.sheetContext.getValueAxis().isCircularReference()) {
                this.resultBuffer.setError((short) 4);
                block[offset + errorEntry] = -4.0;
            }

            com.selnotia.spreadsheet.WorkbookEditor editor = this.sheetContext.getWorkbook().getCalcChain();
            RangeRef.RangeRefArray rules = formatGroup.getRules();
            FormulaParser buffer = this.sheetContext.obtainRuleBuffer(true);
            if (rules != null && rules.size() != 0) {
                buffer.load(rules);
            } else {
                buffer.clear();
            }

            for (int tokenIndex = 0; tokenIndex < buffer.count(); ++tokenIndex) {
                RangeRef token = buffer.getRule(tokenIndex);
                if (token.isInvalid()) {
                    token.setValue(0.0);
                    token.setError(4.0);
                } else {
                    // The location packs the row into the high and the column into the low 32 bits
                    long location;
                    if (axisMode == 3) {
                        // Mode 3 uses the item's legacy index as the row and 0 as the column.
                        location = (long) token.getItemValue().getLegacyNewIndex() << 32;
                    } else {
                        location = this.sheetContext.getValueAxis().locate(row, col, token, axisMode);
                    }

                    // locate's two special results: -1 feeds error 4, -2 feeds a plain 0.
                    if (location == -1L) {
                        token.setValue(0.0);
                        token.setError(4.0);
                    } else if (location == -2L) {
                        token.setValue(0.0);
                        token.setError(0.0);
                    } else {
                        // Example: location (5L << 32) | 3 gives targetRow 5 and targetCol 3; the
                        // int cast keeps the low 32 bits.
                        int targetRow = (int) (location >> 32);
                        int targetCol = (int) location;
                        // A reference back to the cell being computed feeds error 4 and raises
                        // both circular-reference flags instead of recursing into itself.
                        if (targetRow == row && targetCol == col) {
                            token.setValue(0.0);
                            token.setError(4.0);
                            this.sheetContext.getValueAxis().setCircularReference(true);
                            this.sheetContext.setCircularReference(true);
                        } else {
                            // Mode 3 builds a selection matching the item value on axisField and
                            // evaluates it recursively at (targetRow, 0), skipping the evaluation
                            // for an empty item value; other modes let the value axis compute the
                            // target cell.
                            if (axisMode == 3) {
                                Value itemValue = token.getItemValue();
                                SheetModel sheet = this.sheetContext.getPivotSheet();
                                PivotSelection itemSelection = PivotSelection.create(sheet, false, true);
                                ItemCondition condition = new ItemCondition(itemSelection, axisField, true);
                                condition.setType(1);
                                itemSelection.add(condition);
                                SelectionCache.Resolver resolver = sheet.getResolver(this.sheetContext);
                                if (itemValue.isNonEmpty()) {
                                    condition.setValue(itemValue);
                                    this.evaluateReference(targetRow, 0, resolver.resolve(itemSelection), fieldIndex, axisField, axisMode);
                                }
                            } else {
                                this.sheetContext.getValueAxis().calculate(targetRow, targetCol, fieldIndex, axisField, axisMode);
                            }

                            double[] targetBlock;
                            int targetOffset;
                            // Without axisField the target coordinates map through both areas'
                            // items to block indices, so secondaryArea must exist, which holds
                            // only in mode 0; otherwise the cell read is (targetRow, 0).
                            if (axisField == null) {
                                int itemRow = primaryArea.getItem(targetRow).getIndex();
                                int itemCol = secondaryArea.getItem(targetCol).getIndex();
                                targetBlock = this.getBlock(itemRow, itemCol);
                                targetOffset = this.offsetOf(itemRow, itemCol);
                            } else {
                                targetBlock = this.getBlock(targetRow, 0);
                                targetOffset = this.offsetOf(targetRow, 0);
                            }

                            double targetError = targetBlock[targetOffset + errorEntry];
                            // The target's cached result is copied with its error made positive;
                            // an empty target reads as 0 with no error.
                            if (!Double.isNaN(targetError) && targetError < 0.0 || !Double.isNaN(targetBlock[targetOffset + valueEntry])) {
                                token.setValue(targetBlock[targetOffset + valueEntry]);
                                token.setError(targetError >= 0.0 ? 0.0 : -targetError);
                            } else {
                                token.setValue(0.0);
                                token.setError(0.0);
                            }
                        }
                    }
                }
            }

            // Result handling mirrors updateRange; for a formula field whose sum slot differs from
            // its value slot, the sum slot is kept equal to the value.
            if (formatGroup.getExpression() != null) {
                editor.evaluate(formatGroup.getExpression(), this.sheetContext.getEvaluationContext(), buffer);
                if (buffer.getError() != 0.0) {
                    block[offset + errorEntry] = -buffer.getError();
                    block[offset + valueEntry] = 0.0;
                    this.resultBuffer.setError((short) ((int) buffer.getError()));
                    if (sumEntry != -1 && sumEntry != valueEntry && isFormula) {
                        block[offset + sumEntry] = 0.0;
                    }
                } else {
                    block[offset + errorEntry] = 0.0;
                    block[offset + valueEntry] = buffer.getValue();
                    this.resultBuffer.setNumber(buffer.getValue());
                    if (sumEntry != -1 && sumEntry != valueEntry && isFormula) {
                        block[offset + sumEntry] = buffer.getValue();
                    }
                }
            } else {
                // Without an expression nothing is stored, and resultBuffer keeps its earlier
                // content.
                buffer.setError(0.0);
                buffer.setValue(0.0);
            }

            this.sheetContext.releaseRuleBuffer(buffer);
        }

        return this.resultBuffer;
    }

    /**
     * Seeds cell (rowItem, columnItem) with item values for fields marked in dependentCells. It
     * acts only when the sheet has value and formula fields, the cell's data field uses item
     * values, and a non-data position of the row or column item holds an active item with a value.
     * Row area fields are handled before column area fields, and a field whose error slot is
     * already set is left alone.
     */
    protected void computeSummary(ItemChain rowItem, ItemChain columnItem) {
        PivotFieldInfo fieldInfo = this.sheetContext.getValueAxis();
        if (fieldInfo.size() != 0 && this.sheetContext.getPivotSheet().getFormulaCount() != 0) {
            if ((this.sheetContext.getRowArea().hasDataFields() ? fieldInfo.get(rowItem.getDataFieldIndex()) : (this.sheetContext.getColumnArea().hasDataFields() ? fieldInfo.get(columnItem.getDataFieldIndex()) : fieldInfo.get(0))).getSourceField().usesItemValues()) {
                boolean found = false;
                PivotDropZone area = this.sheetContext.getRowArea();
                ItemChain item = rowItem;

                // Two passes: the first scans rowItem against the row area, the second columnItem
                // against the column area; the labelled break leaves both once an active item is
                // found.
                search:
                for (int pass = 0; pass < 2; ++pass) {
                    for (int position = 0; position < item.size(); ++position) {
                        if (!area.get(position).isDataField()) {
                            PivotNode node = item.getNode(position);
                            if (!node.isCalcItem()) {
                                SortItem sortItem = (SortItem) node;
                                if (sortItem != null && sortItem.getValue() != null && sortItem.isActive()) {
                                    found = true;
                                    break search;
                                }
                            }
                        }
                    }

                    area = this.sheetContext.getColumnArea();
                    item = columnItem;
                }

                if (!found) {
                    return;
                }

                // The cell is addressed by the items' indices, the same block coordinates
                // updateRange and evaluateReference use.
                int blockRow = rowItem.getIndex();
                int blockCol = columnItem.getIndex();
                double[] block = this.getBlock(blockRow, blockCol);
                int offset = this.offsetOf(blockRow, blockCol);
                area = this.sheetContext.getRowArea();

                for (int pass = 0; pass < 2; ++pass) {
                    for (int position = 0; position < area.size(); ++position) {
                        Cell cell = area.get(position);
                        if (!cell.isDataField()) {
                            ItemSet axisField = (ItemSet) cell;
                            if (this.dependentCells[axisField.getCacheField().getLegacyNewIndex()]) {
                                int legacyIndex = axisField.getCacheField().getLegacyNewIndex();
                                int valueEntry = this.entryIndex[legacyIndex][this.typeColumns[legacyIndex]];
                                int errorEntry = this.entryIndex[legacyIndex][6];
                                if (errorEntry != -1 && Double.isNaN(block[offset + errorEntry])) {
                                    // The node comes from the row item or the column item
                                    // depending on the area's orientation.
                                    SortItem sortItem = (SortItem) (area.isRowOriented() ? rowItem : columnItem).getNode(position);
                                    Value value;
                                    if (sortItem != null && (value = sortItem.getValue()) != null) {
                                        // An error item stores its negated result code; a number
                                        // or date is stored times pendingCount and any other value
                                        // as 0. Example: pendingCount 3 and item value 10 give 30.
                                        if (value instanceof IntItem) {
                                            block[offset + errorEntry] = -((IntItem) value).getResultCode();
                                        } else {
                                            block[offset + errorEntry] = 0.0;
                                            block[offset + valueEntry] = !(value instanceof DoubleItem) && !(value instanceof DateTimeValue) ? 0.0 : (double) this.pendingCount * value.getNumber();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    area = this.sheetContext.getColumnArea();
                }

            }
        }
    }

    /**
     * Single-area form of computeSummary for a cell addressed by item alone at column 0: it checks
     * the given dataField, searches only item for an active node with a value, and seeds the
     * marked fields of area in the same way.
     */
    protected void computeSummaryRow(PivotDropZone area, ItemChain item, PivotField dataField) {
        if (this.sheetContext.getPivotSheet().getFormulaCount() != 0) {
            if (dataField.getSourceField().usesItemValues()) {
                boolean found = false;

                for (int position = 0; position < item.size(); ++position) {
                    if (!area.get(position).isDataField()) {
                        SortItem sortItem = (SortItem) item.getNode(position);
                        if (sortItem != null && sortItem.getValue() != null && sortItem.isActive()) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    return;
                }

                int blockRow = item.getIndex();
                double[] block = this.getBlock(blockRow, 0);
                int offset = this.offsetOf(blockRow, 0);

                for (int position = 0; position < area.size(); ++position) {
                    Cell cell = area.get(position);
                    if (!cell.isDataField()) {
                        ItemSet axisField = (ItemSet) cell;
                        if (this.dependentCells[axisField.getCacheField().getLegacyNewIndex()]) {
                            int legacyIndex = axisField.getCacheField().getLegacyNewIndex();
                            int valueEntry = this.entryIndex[legacyIndex][this.typeColumns[legacyIndex]];
                            int errorEntry = this.entryIndex[legacyIndex][6];
                            // Only a cell whose error slot is still NaN is seeded, so a value or
                            // error stored earlier is kept.
                            if (errorEntry != -1 && Double.isNaN(block[offset + errorEntry])) {
                                SortItem sortItem = (SortItem) item.getNode(position);
                                Value value;
                                if (sortItem != null && (value = sortItem.getValue()) != null) {
                                    if (value instanceof IntItem) {
                                        block[offset + errorEntry] = -((IntItem) value).getResultCode();
                                    } else {
                                        block[offset + errorEntry] = 0.0;
                                        block[offset + valueEntry] = !(value instanceof DoubleItem) && !(value instanceof DateTimeValue) ? 0.0 : (double) this.pendingCount * value.getNumber();
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}
