/*
 * Models one evaluator stack slot that can hold a plain value inherited from ComplexCell, a
 * rectangular reference, or a grid of values. The conversion methods change the slot in place:
 * ensureGrid, ensureArray and prepare turn references and values into grids, while resolve,
 * toNumber, toText, evaluateCond and evaluateIndex reduce the slot to one value, and each reports
 * failure by leaving an error code in it. A grid is either shared (GRID, in the field grid) or
 * owned (ARRAY, in arrayGrid); arrayGrid is kept and resized when the slot is reused, so its
 * storage is recycled. Cells are read through the owning Evaluator, and finish hands the result of
 * a finished run back by popping the owner's stack.
 */
package com.selnotia.formula;

import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

/**
 * One slot of the evaluator's operand stack: a plain value, a reference to a block of cells
 * (possibly on a range of sheets, possibly a list of blocks), or an array of values.
 */
public class Operand extends ComplexCell implements com.selnotia.ss.EvalResult {
    /** A reference to the block row1..row2, col1..col2 on sheet (and the sheets up to lastSheet). */
    public static final byte REFERENCE = 5;
    /** The values are in grid, which may be shared with an array constant. */
    public static final byte GRID = 9;
    /** The values are in arrayGrid, owned by this operand. */
    public static final byte ARRAY = 10;

    /**
     * The evaluator whose stack holds this slot; cells are read and frames are popped through it.
     */
    final Evaluator owner;
    /**
     * Index in owner.stack, which next() relies on to find the following argument.
     */
    public int stackPos;
    public CellGrid grid;
    /**
     * Kept across resetValue so that ownGrid can reuse its storage; while the type is GRID, grid
     * may point to this same object.
     */
    public CellGrid arrayGrid;
    /** The frame that holds the index values of an array condition or choice. */
    public Operand rangeSource;
    public ChooseOperand chooser;
    public CharBuffer chosen;

    public WorksheetImpl sheet;
    /** Index of the last sheet of a 3-D reference; -1 for a reference on one sheet. */
    public int lastSheet = -1;
    public int row1, col1, row2, col2;
    /** The next block of a reference list (union). */
    public Operand nextArea;
    /** The function an add-in name token stands for. */
    public BuiltinFunc func;

    /** The operand in the next stack slot: the next argument of a function call. */
    public Operand next() {
        // Precondition: a slot must exist after this one, and the last slot of the stack has none.
        return owner.stack[stackPos + 1];
    }

    public Operand(Evaluator owner, int stackPos) {
        this.owner = owner;
        this.stackPos = stackPos;
    }

    /** Empties the slot: no value, no reference, no grid of its own in use. */
    public void resetValue() {
        // A shared grid is only forgotten; the owned arrayGrid stays allocated for the next value.
        if (type == GRID)
            grid = null;
        clear();
        sheet = null;
        lastSheet = -1;
        nextArea = null;
        func = null;
        rangeSource = null;
        chooser = null;
        // The text buffer is emptied but kept for reuse.
        if (chosen != null)
            chosen.clear();
    }

    /** The values of an array condition are in place and need no expansion. */
    public boolean isRangeReady() {
        return type == ARRAY;
    }

    public boolean isReference() {
        return type == REFERENCE;
    }

    public boolean isGrid() {
        return type == GRID || type == ARRAY;
    }

    public boolean isSingleCell() {
        // Only a 1x1 block that is not part of a list and not on a range of sheets counts.
        return type == REFERENCE && nextArea == null && row1 == row2 && col1 == col2 && lastSheet < 0;
    }

    public void setReference(WorksheetImpl sheet, int row1, int col1, int row2, int col2) {
        clear();
        type = REFERENCE;
        this.sheet = sheet;
        this.lastSheet = -1;
        // The corners are normalised, so rows given as 5..2 are stored as 2..5; row1 <= row2 and
        // col1 <= col2 always hold after this call.
        this.row1 = Math.min(row1, row2);
        this.row2 = Math.max(row1, row2);
        this.col1 = Math.min(col1, col2);
        this.col2 = Math.max(col1, col2);
        this.nextArea = null;
    }

    public int getFirstRow() {
        return row1;
    }

    public int getLastRow() {
        return row2;
    }

    public int getFirstCol() {
        return col1;
    }

    public int getLastCol() {
        return col2;
    }

    public int getRowCount() {
        if (type == REFERENCE)
            return row2 - row1 + 1;
        if (type == GRID)
            return grid.rows();
        if (type == ARRAY)
            return arrayGrid.rows();
        // A plain value counts as one row and one column.
        return 1;
    }

    public int getColCount() {
        if (type == REFERENCE)
            return col2 - col1 + 1;
        if (type == GRID)
            return grid.cols();
        if (type == ARRAY)
            return arrayGrid.cols();
        return 1;
    }

    /** The grid that holds this operand's values; valid for GRID and ARRAY operands. */
    public CellGrid values() {
        return type == ARRAY ? arrayGrid : grid;
    }

    /**
     * The value of a cell of the operand: row and col count from the top left of the reference
     * or grid. Positions outside a one-row or one-column operand repeat its only row or column.
     */
    public ComplexCell valueAt(int row, int col) {
        switch (type) {
        case REFERENCE: {
            // A one-row or one-column block repeats, so in rows 3..3 valueAt(4, c) still reads row
            // 3; in rows 2..4, valueAt(5, 0) lands on row 7, past the end, and gives error 7.
            int r = row2 == row1 ? row1 : row1 + row;
            int c = col2 == col1 ? col1 : col1 + col;
            if (r > row2 || c > col2)
                return errorValue((short) 7);
            return owner.readCell(sheet, r, c);
        }
        case GRID:
        case ARRAY: {
            CellGrid g = values();
            // Grids follow the same rule, so a 1x3 grid answers every row with its only row.
            int r = g.rows() == 1 ? 0 : row, c = g.cols() == 1 ? 0 : col;
            if (r >= g.rows() || c >= g.cols())
                return errorValue((short) 7);
            return g.cell(r, c);
        }
        default:
            // A plain value stands for every position, so the operand itself is returned.
            return this;
        }
    }

    private static ComplexCell errorValue(short code) {
        // A new cell is made each time, so no caller can change an error value that another caller
        // holds.
        ComplexCell cell = new ComplexCell();
        cell.setError(code);
        return cell;
    }

    /**
     * Makes grid hold the operand's values: the cells of a reference are read into it, a plain
     * value becomes a 1x1 grid. A reference list or 3-D reference cannot be taken as values and
     * gives error 3.
     */
    public void ensureGrid() {
        switch (type) {
        case GRID:
            return;
        case ARRAY:
            // An owned array becomes GRID with grid pointing at arrayGrid, so the storage stays
            // owned but is viewed as a grid.
            grid = arrayGrid;
            type = GRID;
            return;
        case REFERENCE: {
            // After this error, break falls through to the end of the method, which wraps the
            // error in a 1x1 grid, so the operand still ends as GRID.
            if (nextArea != null || lastSheet >= 0) {
                setError((short) 3);
                break;
            }
            int rows = row2 - row1 + 1, cols = col2 - col1 + 1;
            // The cells go into the reused own storage: a 10x2 block resizes it to 10 rows and 2
            // columns, which are filled row by row.
            CellGrid g = ownGrid(rows, cols);
            for (int i = 0; i < rows; i++) {
                ComplexCell[] dst = g.row(i);
                for (int j = 0; j < cols; j++) {
                    ComplexCell cell = owner.readCell(sheet, row1 + i, col1 + j);
                    // A null cell becomes an empty value.
                    if (cell == null)
                        dst[j].clear();
                    else
                        dst[j].copyFrom(cell);
                }
            }
            // The sheet is dropped because the values no longer depend on it.
            sheet = null;
            grid = g;
            type = GRID;
            return;
        }
        default:
            break;
        }
        // Any plain value, including a number, text or error, becomes the single cell of a 1x1
        // grid.
        CellGrid g = ownGrid(1, 1);
        g.cell(0, 0).copyFrom(this);
        grid = g;
        type = GRID;
    }

    private CellGrid ownGrid(int rows, int cols) {
        // The storage is made once and only resized on later calls, so repeated conversions in one
        // slot reuse it.
        if (arrayGrid == null)
            arrayGrid = new CellGrid(rows, cols);
        else
            arrayGrid.resize(rows, cols);
        return arrayGrid;
    }

    /**
     * Makes arrayGrid hold this operand's own copy of its values (type ARRAY), so that they can
     * be changed in place.
     */
    public void ensureArray() {
        if (type == ARRAY)
            return;
        ensureGrid();
        // A grid not owned by this operand, such as an array constant's, is copied before the
        // operand may change it; after a reference has been read, grid already is arrayGrid and no
        // copy is made.
        if (grid != arrayGrid) {
            CellGrid shared = grid;
            ownGrid(shared.rows(), shared.cols()).copyFrom(shared);
        }
        grid = null;
        type = ARRAY;
    }

    /** Makes this an owned array of the given size. */
    public void resize(int rows, int cols) {
        ownGrid(rows, cols);
        grid = null;
        type = ARRAY;
    }

    /**
     * Dereferences the operand and makes grid show its values. Returns false when the value is
     * an error, which then stays in the operand.
     */
    public boolean prepare(Evaluator eval) {
        // A single cell is read directly instead of through a 1x1 grid, and an empty cell counts
        // as 0.
        if (type == REFERENCE && isSingleCell()) {
            ComplexCell cell = owner.readCell(sheet, row1, col1);
            sheet = null;
            copyFrom(cell);
            if (type == EMPTY)
                setNumber(0);
        }
        // An error, whether the cell's or the operand's own, stops here and stays in place.
        if (isError())
            return false;
        if (type != GRID && type != ARRAY && type != REFERENCE) {
            // Unlike ensureGrid, this keeps a plain value's own type and only sets grid to a 1x1
            // copy of it.
            CellGrid g = ownGrid(1, 1);
            g.cell(0, 0).copyFrom(this);
            grid = g;
            return true;
        }
        // Blocks are read into a grid, while grids and arrays stay as they are, an array being
        // viewed as GRID.
        ensureGrid();
        return true;
    }

    /**
     * Reduces the operand to a single value: a single cell gives its value, a block gives the
     * cell in the formula's row or column (implicit intersection, error 3 when there is none), an
     * array its top left value. An empty value stays empty.
     */
    public void resolve(Evaluator eval) {
        switch (type) {
        case REFERENCE: {
            if (nextArea != null || lastSheet >= 0) {
                setError((short) 3);
                return;
            }
            int r, c;
            // Implicit intersection: a one-row block gives its row, and a taller block needs the
            // formula's row inside it on the same sheet, so rows 0..9 give row 4 to a formula in
            // row 4 and error 3 to one in row 12. Columns follow the same rule.
            if (row1 == row2)
                r = row1;
            else if (eval.row >= row1 && eval.row <= row2 && eval.sheet == sheet)
                r = eval.row;
            else {
                setError((short) 3);
                return;
            }
            if (col1 == col2)
                c = col1;
            else if (eval.col >= col1 && eval.col <= col2 && eval.sheet == sheet)
                c = eval.col;
            else {
                setError((short) 3);
                return;
            }
            ComplexCell cell = owner.readCell(sheet, r, c);
            sheet = null;
            if (cell == null)
                clear();
            else
                copyFrom(cell);
            // A blank cell reads as empty, and so does a null one.
            if (type == BLANK)
                clear();
            return;
        }
        case GRID:
        case ARRAY: {
            // Only the top left value is kept and the rest of the grid is dropped.
            ComplexCell first = values().cell(0, 0);
            copyFrom(first);
            return;
        }
        default:
            return;
        }
    }

    /**
     * Converts the operand to a number as arithmetic does: empty is 0, a boolean 0 or 1, a text
     * is parsed. Returns false and leaves an error (3 for text that is no number) otherwise.
     */
    public boolean toNumber(Evaluator eval) {
        // Resolving first means that a block goes through implicit intersection before conversion.
        resolve(eval);
        switch (type) {
        case NUMBER:
            return true;
        case EMPTY:
        case BLANK:
            setNumber(0);
            return true;
        case BOOLEAN:
            setNumber(value);
            return true;
        case TEXT: {
            // parseNumber reports a text that is no number as NaN.
            double number = eval.parseNumber(text);
            if (Double.isNaN(number)) {
                setError((short) 3);
                return false;
            }
            setNumber(number);
            return true;
        }
        case ERROR:
            return false;
        default:
            setError((short) 3);
            return false;
        }
    }

    /**
     * Converts the operand to text as concatenation does. Returns false on an error value.
     */
    public boolean toText(Evaluator eval) {
        resolve(eval);
        switch (type) {
        case TEXT:
            return true;
        case ERROR:
            return false;
        case EMPTY:
        case BLANK:
            setText(new CharBuffer(0));
            return true;
        case NUMBER:
        case BOOLEAN: {
            CharBuffer chars = new CharBuffer(16);
            // The evaluator writes the text for the number or boolean into a new buffer, which
            // then replaces the value.
            eval.formatValue(this, chars);
            setText(chars);
            return true;
        }
        default:
            setError((short) 3);
            return false;
        }
    }

    /**
     * Converts the operand to a logical value for a condition. Numbers are true unless 0; a text
     * must read TRUE or FALSE. With allowEmpty an empty value counts as false. Returns false and
     * leaves an error otherwise.
     */
    public boolean evaluateCond(Evaluator eval, boolean allowEmpty) {
        resolve(eval);
        switch (type) {
        case BOOLEAN:
            return true;
        case NUMBER:
            setBoolean(value != 0);
            return true;
        case EMPTY:
        case BLANK:
            setBoolean(false);
            return true;
        case TEXT: {
            // Surrounding spaces and case do not matter, so " true " gives TRUE.
            String s = String.valueOf(text).trim();
            if (s.equalsIgnoreCase("TRUE")) {
                setBoolean(true);
                return true;
            }
            if (s.equalsIgnoreCase("FALSE")) {
                setBoolean(false);
                return true;
            }
            setError((short) 3);
            return false;
        }
        case ERROR:
            return false;
        default:
            setError((short) 3);
            return false;
        }
    }

    /**
     * Converts the operand to a choice index (a number, truncated). Returns false and leaves an
     * error otherwise.
     */
    public boolean evaluateIndex(Evaluator eval) {
        if (!toNumber(eval))
            return false;
        // Rounds down, so 2.7 gives index 2.
        setNumber(Math.floor(value));
        return true;
    }

    /**
     * Ends the element-wise check of an array condition: any true element makes the operand
     * true, otherwise any false element makes it false; an array of errors keeps its first error.
     */
    public void finishCond(boolean trueFound, boolean falseFound) {
        // Example: elements FALSE and TRUE give TRUE, and only FALSE elements give FALSE.
        if (trueFound || falseFound) {
            CellGrid g = values();
            // The element values move to rangeSource, a new Operand at the same stack position,
            // and this operand lets go of arrayGrid, so setBoolean can overwrite the slot while
            // the elements stay available.
            rangeSource = null;
            // Only an owned array is handed over; a shared GRID is not kept.
            if (g != null && type == ARRAY) {
                rangeSource = new Operand(owner, stackPos);
                rangeSource.arrayGrid = g;
                rangeSource.type = ARRAY;
                arrayGrid = null;
            }
            setBoolean(trueFound);
        } else {
            CellGrid g = values();
            short code = 3;
            // Without any true or false element, the error of the top left cell is used when it
            // has one, and error 3 otherwise.
            if (g != null && g.cell(0, 0).isError())
                code = g.cell(0, 0).getError();
            setError(code);
        }
    }

    /**
     * Takes the value left on top of the owner's stack by the run that just ended and clears
     * the stack down to where that run started.
     */
    public void finish() {
        // There is nothing to take when this slot is itself the top of the stack, and a slot with
        // no owner does nothing.
        if (owner == null || owner.top == this)
            return;
        // The top is copied before any popping, because popping resets the popped frames.
        if (owner.top.stackPos > owner.base)
            copyOperand(owner.top);
        else
            clear();
        // Every frame above base is popped and emptied, so the stack is back where the run
        // started.
        while (owner.top.stackPos > owner.base)
            owner.popFrame().resetValue();
    }

    public int getValueType() {
        return type;
    }

    public CellGrid getArray() {
        // Changes this operand in place, so a reference becomes a GRID of its cells.
        ensureGrid();
        return grid;
    }

    public Operand copyOperand(Operand source) {
        copyFrom(source);
        sheet = source.sheet;
        lastSheet = source.lastSheet;
        row1 = source.row1;
        col1 = source.col1;
        row2 = source.row2;
        col2 = source.col2;
        nextArea = source.nextArea;
        func = source.func;
        // A shared grid is shared again, while an owned array is copied into this operand's own
        // storage so that the two can change independently; a reference list is shared through
        // nextArea.
        if (source.type == GRID)
            grid = source.grid;
        else if (source.type == ARRAY)
            ownGrid(source.arrayGrid.rows(), source.arrayGrid.cols()).copyFrom(source.arrayGrid);
        return this;
    }
}
