/*
 * Drives recalculation of one or more workbooks that share a single engine. recalc sorts every
 * eligible formula cell into one of three phase lists (volatile, plain and iterative), and it
 * marks changed cells and defined names against the generation of the last completed calculation.
 * calculate then evaluates phases 0, 1 and 2 in order and repeats phase 2 at rising calc levels
 * until a pass changes nothing or the pass limit is reached. An interrupted calculate keeps its
 * evaluator and the formula it stopped at, so the next call resumes there; calculateFormula and
 * recalcCell each evaluate one formula on their own. The running flag blocks reentry into all
 * three entry points, and books[0] supplies the engine for every call.
 */
package com.selnotia.formula;

import com.selnotia.ss.EvalResult;
import com.selnotia.ss.BookState;
import com.selnotia.ss.RowData;
import com.selnotia.ss.Cell;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.LockingContext;
import com.selnotia.util.CharBuffer;

public class Recalculator extends BookState {

    // Phase states
    private static final short PHASE_DONE = 2;
    // Cell statuses
    private static final short FORMULA_NOT_RECALCULATED = 0;
    /**
     * Used both as the changed flag of a formula that must be recalculated and as the calc level
     * of finished phase-0 cells. Its value 65535 lies beyond the short range, hence int.
     */
    private static final int FORMULA_RECALCULATED = 65535;
    /**
     * Error code stored in a result or cell when evaluation throws.
     */
    private static final short FORMULA_ERROR = 8;
    /**
     * Below PHASE_DONE the next recalc rebuilds the phase lists. recalc raises it to PHASE_DONE,
     * and absorb, a structure change or a very high calcLevel bring it back down.
     */
    short state;
    // shared value for defined names without a formula
    static Operand blankValue;
    /**
     * When true, recalc polls the engine's thread context for interruption once per row while
     * sorting cells.
     */
    boolean progressEnabled;
    FormulaEngine engine;
    Evaluator evaluator;
    /**
     * Reentry guard: each entry point sets it on start and clears it in its finally block.
     */
    boolean running;
    /**
     * The calcLevel reached by the last completed calculate. Items with a higher generation count
     * as changed, and equality with calcLevel lets calculate return at once.
     */
    int generation;
    /**
     * The phase list currently being evaluated, 0 to 2; it is kept across an interruption.
     */
    short phase;
    CellList phaseZeroList;
    CellList phaseOneList;
    CellList phaseTwoList;
    /**
     * Indexes the three lists by phase number so calculate can take phaseLists[phase].
     */
    CellList[] phaseLists;
    FormulaCell currentCell; // formula where an interrupted calculation resumes
    /**
     * Phase-2 passes taken so far in this calculation, compared against passLimit.
     */
    int passCount;
    /**
     * Read after each evaluator run in phase 2 and cleared before the next pass; true means
     * another pass is needed.
     */
    boolean changed;
    /**
     * Reset to -1 by every full recalc.
     */
    int cachedRow, cachedCol;
    double lastDelta;
    double maxDelta;
    CharBuffer scratchBuffer;

    /**
     * Each list gets its phase number as its level, and append stamps that level on the cells it
     * receives.
     */
    public Recalculator(Workbook aBook) {
        super(aBook);
        phaseLists = new CellList[3];
        phaseLists[0] = phaseZeroList = new CellList((short) 0);
        phaseLists[1] = phaseOneList = new CellList((short) 1);
        phaseLists[2] = phaseTwoList = new CellList((short) 2);
        scratchBuffer = new CharBuffer();
        generation = 0;
        // A book that already had an engine is flagged as modified, so the first recalc treats all
        // its cells as changed.
        if (aBook.calcEngine != null) {
            aBook.calcModified = true;
        }
    }

    /**
     * Merges another book's engine into this one. Its books are appended after this engine's books
     * and repointed here, every book is flagged modified, and state and generation are reset so
     * the next recalc sorts all cells again.
     */
    public void absorb(Workbook aBook) {
        Recalculator rec = (Recalculator) aBook.calcEngine;
        Workbook[] others = rec.books;
        int bookCount = books.length;
        Workbook[] newWbs = new Workbook[bookCount + others.length];
        System.arraycopy(books, 0, newWbs, 0, books.length);
        for (int ii = 0; ii < bookCount; ii++) {
            newWbs[ii].calcModified = true;
        }
        for (int cc = 0; cc < others.length; cc++) {
            newWbs[books.length + cc] = others[cc];
            others[cc].calcEngine = this;
            others[cc].calcModified = true;
        }
        books = newWbs;
        state = FORMULA_NOT_RECALCULATED;
        generation = 0;
        invalidate();
    }

    /**
     * The phase lists are rebuilt only when state is below PHASE_DONE, which follows absorb, a
     * structure change or calcLevel reaching Short.MAX_VALUE; otherwise the lists are left as they
     * are.
     */
    public void recalc() throws InterruptedException {
        if (calcLevel >= Short.MAX_VALUE || structureChanged) {
            state = FORMULA_NOT_RECALCULATED;
        }
        if (state < PHASE_DONE) {
            // Release an evaluator left over from an interrupted calculation
            if (evaluator != null) {
                engine.releaseEvaluator(evaluator);
                evaluator = null;
            }
            currentCell = null;
            // generation is zeroed while sorting, and its old value in cachedGeneration serves as
            // the cutoff for deciding which items changed.
            int cachedGeneration = generation;
            generation = 0;

            com.selnotia.util.Workbook sync = progressEnabled ? engine.threadContext : null;

            // Sort the formula cells into the three phase lists
            phase = 0;
            phaseZeroList.clear();
            phaseOneList.clear();
            phaseTwoList.clear();
            for (int ww = 0; ww < books.length; ww++) {
                Workbook wb = books[ww];
                boolean foundModifiedBook = wb.calcModified;
                // A modified workbook counts every cell as changed (-1)
                int compareGeneration = foundModifiedBook ? -1
                        : cachedGeneration;
                int shCount = wb.getSheetCount();
                for (int ss = 0; ss < shCount; ++ss) {
                    Cell cell;
                    FormulaCell formCell;
                    CellReference calc;
                    int row;
                    int col;
                    boolean hasStaticRefs;
                    boolean hasOriginalUnresolvedRefs;
                    boolean hasResolvedRef;
                    boolean cleanRecalcNeeded;
                    boolean upToDate;
                    WorksheetImpl sh = wb.getSheetAt(ss);
                    int rowCount = sh.getRowCount();
                    for (row = 0; row < rowCount; ++row) {
                        if (sync != null) {
                            sync.checkInterrupted();
                        }

                        RowData rows = sh.getRow(row);
                        if (rows == null) {
                            continue;
                        }

                        int itemsCount = rows.size();
                        Cell[] items = rows.cells;
                        for (col = 0; col < itemsCount; ++col) {
                            cell = items[col];
                            if (cell != null) {

                                if (cell.isFormula()) {
                                    formCell = (FormulaCell) cell;

                                    calc = formCell.ref;

                                    hasStaticRefs = calc.hasStaticRefs(engine, row, col);
                                    hasOriginalUnresolvedRefs = calc
                                            .hasUnresolvedRefs(engine, row, col);
                                    hasResolvedRef = calc.hasResolvedRefs(row, col);
                                    // A formula is sorted only when it has static references, has
                                    // no original unresolved references or has no resolved
                                    // reference. A formula with unresolved and resolved references
                                    // but no static ones goes into no list, and its fields are not
                                    // touched here.
                                    cleanRecalcNeeded = hasStaticRefs
                                            || !hasOriginalUnresolvedRefs
                                            || !hasResolvedRef;

                                    if (cleanRecalcNeeded) {
                                        // With compareGeneration 5, a formula of generation 5 is
                                        // up to date and one of generation 6 is not; a formula
                                        // marked to always recalculate is never up to date.
                                        upToDate = formCell.getGeneration()
                                                <= compareGeneration
                                                && !calc.alwaysRecalc();
                                        formCell.
                                                setCalcLevel(FORMULA_NOT_RECALCULATED);
                                        formCell.setChanged(upToDate ? FORMULA_NOT_RECALCULATED : FORMULA_RECALCULATED);

                                        formCell.resetLinks();
                                        // Volatile formulas always go to phase 0, and if they are
                                        // up to date their calc level is raised to
                                        // FORMULA_RECALCULATED at once. Non-iterative formulas in
                                        // a non-iterative book go to phase 1, and all the rest go
                                        // to phase 2.
                                        if (calc.isVolatile()) {
                                            if (upToDate) {
                                                formCell.
                                                        setCalcLevel(FORMULA_RECALCULATED);
                                            }
                                            phaseZeroList.append(formCell);
                                        } else if (!calc.isIterative() && !wb.isIterative()) {
                                            phaseOneList.append(formCell);
                                        } else {
                                            phaseTwoList.append(formCell);
                                        }
                                    }
                                } else {
                                    // The ternary covers the whole or-expression: a value cell in
                                    // a modified book, or one no newer than the cutoff, is marked
                                    // unchanged (0); otherwise it is marked changed (1).
                                    cell.setChanged((foundModifiedBook
                                                    || cell.getGeneration()
                                                    <= compareGeneration
                                                    ? 0 : 1));
                                }
                            }
                        }
                    }
                }
                int dnCount = wb.getNameCount();
                for (int vv = 0; vv < dnCount; ++vv) {
                    NameRecord name = wb.getNameAt(vv);
                    CellReference form = (CellReference) name.getValue();
                    // A name without a formula is always marked changed. A name with one is marked
                    // dirty when it is newer than the cutoff or must always recalculate.
                    name.setChanged((null == form) ? FORMULA_RECALCULATED
                            : FORMULA_NOT_RECALCULATED);
                    name.setDirty(null != form && (name.getGeneration()
                            > compareGeneration || form.alwaysRecalc())
                            ? FORMULA_RECALCULATED : FORMULA_NOT_RECALCULATED);
                    if (null == form) {
                        // All names without a formula share one lazily created operand holding
                        // error code 5; a name is marked dirty only when its result is switched to
                        // that operand.
                        if (null == blankValue) {
                            Operand blank = new Operand(null, -1);
                            blank.setError((short) 5);
                            blankValue = blank;
                        }
                        if (name.result != blankValue) {
                            name.result = blankValue;
                            name.setDirty(FORMULA_RECALCULATED);
                        }
                    } else if ((form.flags & 0x1b3) == 0) {
                        if (null == name.result || name.result.isError()) {
                            name.result = new Operand(null, -1);
                        }
                    } else {
                        name.result = null;
                    }
                }
                // Cleared per book so that the next recalc compares against the generation cutoff
                // again.
                wb.calcModified = false;
            }
            cachedCol = cachedRow = -1;
            // pendingChange becomes 1 when it was above the old generation, else 0.
            pendingChange = pendingChange > cachedGeneration ? 1 : 0;
            // Calc level restarts at 2 on every rebuild while generation is 0, so calculate cannot
            // treat a freshly rebuilt state as up to date.
            calcLevel = 2;
            state = PHASE_DONE;
            structureChanged = false;
        }
    }

    /**
     * Evaluates one formula outside the phase loop. recalc runs first so the lists and levels are
     * current. Returns null when a calculation is already running, and any throwable turns the
     * result into FORMULA_ERROR. The evaluator is released to the engine only after success, and
     * it is dropped in every case.
     */
    public EvalResult calculateFormula(CellValue form,
            WorksheetImpl sh, int row, int col, boolean stopalloc, boolean trace) {
        Operand result = null;
        if (!running) {
            running = true;
            boolean success = false;
            try {
                engine = books[0].getCalcChain();
                progressEnabled = false;
                recalc();
                if (evaluator == null) {
                    evaluator = engine.
                            newEvaluator(this);
                }
                evaluator.trace = trace;
                // result is taken from the default holder before evaluation, so there is an
                // operand to mark with the error if evaluation throws.
                result = (evaluator.activeHolder = evaluator.defaultHolder).result;
                evaluator.calcLevel = calcLevel;
                evaluator.minCalcLevel = calcLevel;
                evaluator.
                        evaluateFormula((CellReference) form, sh, row, col);
                if (stopalloc) {
                    result.resolve(evaluator);
                }
                success = true;
            } catch (Throwable t) {
                if (result == null) {
                    result = new Operand(null, -1);
                }
                result.setError(FORMULA_ERROR);
            } finally {
                // Clear the evaluator no matter what happens
                if (evaluator != null) {
                    evaluator.trace = false;
                    if (success) {
                        engine.releaseEvaluator(evaluator);
                    }
                    evaluator = null;
                }
                engine = null;
                running = false;
            }
        }
        return result;
    }

    /**
     * Passes of the last phase a run may take: the book's iteration count when it iterates
     * (circular references then settle over the passes), else one more than its cells, which is
     * enough to settle their order unless they form a circle.
     */
    private int passLimit() {
        Workbook book = books[0];
        // maxRows serves as the iteration count here, with at least one pass even when it is zero
        // or negative.
        if (book.isIterative())
            return Math.max(book.maxRows, 1);
        int count = 1;
        for (FormulaCell link = phaseTwoList.head; link != null; link = link.next)
            count++;
        return count;
    }

    // Recalculates only the given cell, without checking its precedents; it
    // may read the value of another formula that has not been recalculated.
    public void recalcCell(WorksheetImpl sh, int row, int col) {
        // Does nothing when a calculation is running. It does not call recalc, so it uses
        // calcLevel and the phase lists as they stand; a throwable stores FORMULA_ERROR in the
        // cell.
        if (!running) {
            running = true;
            boolean success = false;
            FormulaCell fcell = (FormulaCell) sh.getCell(row, col);
            try {
                engine = books[0].getCalcChain();
                if (evaluator == null) {
                    evaluator = engine.
                            newEvaluator(this);
                }
                evaluator.calcLevel = calcLevel;
                evaluator.minCalcLevel = calcLevel;
                evaluator.evaluateCell(fcell);
                success = true;
            } catch (Throwable t) {
                fcell.setError(FORMULA_ERROR);
            } finally {
                if (evaluator != null) {
                    if (success) {
                        engine.releaseEvaluator(evaluator);
                    }
                    evaluator = null;
                }
                engine = null;
                running = false;
            }
        }
    }

    public void calculate(boolean showprogress, boolean sheetOnly)
            throws InterruptedException {
        // Skips work when the last calculation completed at the current calcLevel and the lists
        // are built.
        if (generation == calcLevel && state >= PHASE_DONE) {
            return; // return current evaluation if up-to-date
        }
        if (running) {
            return; // already calculating
        }
        boolean success = false;
        boolean failed = false;
        boolean interrupted = false;
        try {
            running = true;
            engine = books[0].getCalcChain();
            // Every book is put into update mode in reverse order; a failure to begin is ignored
            // and the loop goes on with the remaining books.
            for (int index = books.length; --index >= 0;) {
                Workbook aBook = books[index];
                try {
                    aBook.beginUpdate();
                } catch (Throwable ignored) {
                }
            }
            this.progressEnabled = showprogress;
            recalc();
            // Restart from phase 1 when the structure changed
            if (structureChanged) {
                if (phase > 1) {
                    phase = 1;
                    currentCell = null;
                }
                structureChanged = false;
            }
            // An evaluator kept from an interrupted call is reused, so it continues at its current
            // formula.
            if (evaluator == null) {
                evaluator = engine.
                        newEvaluator(this);
            }
            // Start a new pass count unless resuming an interrupted calculation
            if (currentCell == null) {
                passCount = 1;
                changed = false;
            }
            evaluator.showProgress = showprogress;
            for (;;) {
                evaluator.calcLevel = calcLevel;
                if (currentCell == null) {
                    // Each phase starts at the head of its list unless a resumed call already
                    // holds a cell.
                    currentCell = phaseLists[phase].head;
                }
                evaluator.phase = phase;
                // Minimum level is 1 in the first two phases while the level is still low
                evaluator.minCalcLevel = calcLevel <= PHASE_DONE && phase != PHASE_DONE
                        ? 1 : calcLevel;
                evaluator.currentFormula = currentCell;

                // Do calculation, (Re)throw InterruptedException to
                // notify user we stopped
                evaluator.run();

                // Cleared so the next iteration starts at the head of whichever list comes next.
                currentCell = null;
                // Each pass of phase 2 that changed something raises calcLevel by one. Clean
                // phase-2 cells are set to the new level so they are evaluated again. The climb
                // stops when a pass leaves changed false or after passLimit passes.
                if (phase >= PHASE_DONE) {
                    // Converged when the last pass changed nothing
                    if (!changed) {
                        success = true;
                        break;
                    }

                    changed = false;
                    ++passCount;
                    // Three phase-2 cells in a non-iterative book give a limit of 4: passCount
                    // goes 1, 2, 3, 4, and after the fourth changed pass it reaches 5 and the loop
                    // stops even though values still change.
                    if (passCount > passLimit()) {
                        success = true;
                        break;
                    }

                    ++calcLevel;

                    // Move the cells of the last list to the new level
                    for (FormulaCell link = phaseTwoList.head; link != null;
                            link = link.next) {
                        if (!link.isDirty()) {
                            // Start again unless dirty
                            link.setCalcLevel(calcLevel);
                        }
                    }
                } else {
                    // Phases 0 and 1 each run once and then move on; leaving phase 0 marks every
                    // volatile cell as finished.
                    clearPhaseZero();
                    ++phase;
                }
            }
        } catch (InterruptedException ie) {
            // Rethrown to the caller. The finally block then keeps the evaluator and its current
            // formula and leaves generation unchanged, so the next call resumes at that formula.
            interrupted = true;
            throw ie;
        } catch (Throwable th) {
            // Any other failure puts FORMULA_ERROR into the formula being evaluated and still
            // counts as success, so generation is updated; the evaluator is then dropped without
            // being released.
            if (currentCell != null) {
                currentCell.setError(FORMULA_ERROR);
                currentCell = null;
            }
            failed = true;
            success = true;
        } finally {
            if (interrupted) {
                // Save current status
                currentCell = evaluator != null
                        ? evaluator.currentFormula : null;
            } else {
                // The evaluator is released only when no failure occurred; either way it is
                // dropped, so the next call creates a new one.
                if (evaluator != null) {
                    if (!failed) {
                        engine.releaseEvaluator(evaluator);
                    }
                    evaluator = null;
                }

                // Mark as up-to-date if nothing interrupted us
                if (success) {
                    generation = calcLevel;
                }
            }

            // Ends update mode on every book, passing whether the run was interrupted; with
            // sheetOnly each book's suspended flag is cleared, and failures are ignored.
            for (int index = books.length; --index >= 0;) {
                Workbook aBook = books[index];

                try {
                    aBook.endUpdate(interrupted, sheetOnly);
                    if (sheetOnly) {
                        aBook.suspended = false;
                    }
                } catch (Throwable e) {
                }
            }
            // Stores whether this run ended by interruption.
            wasInterrupted = interrupted;
            engine = null;
            running = false;
        }
    }

    /**
     * Called each time a phase ends, but only the end of phase 0 sets every volatile cell's calc
     * level to FORMULA_RECALCULATED.
     */
    private void clearPhaseZero() {
        if (phase == 0) {
            for (FormulaCell link = phaseZeroList.head; link != null; link = link.next) {
                link.setCalcLevel(FORMULA_RECALCULATED);
            }
        }
    }

    // Doubly linked list of formula cells of one phase
    static class CellList {

        FormulaCell head;
        FormulaCell tail;
        /**
         * Phase number stamped onto each cell as its chain level when the cell is added.
         */
        short level;

        /**
         * Adds n at the tail. Both of n's links are overwritten, so stale links left from a
         * cleared list do not carry over.
         */
        void append(FormulaCell n) {
            n.setChainLevel((int) level);
            if (tail == null) {
                head = tail = n;
                n.next = null;
                n.prev = null;
            } else {
                tail.next = n; // set next
                n.prev = tail;
                n.next = null;
                tail = n;
            }
        }

        /**
         * n must be in this list. Its neighbours are linked to each other, head or tail moves when
         * n was at an end, and n's own links are cleared.
         */
        void remove(FormulaCell n) {
            if (head != n) {
                n.prev.next = n.next;
            } else {
                head = n.next;
            }
            if (tail != n) {
                n.next.prev = n.prev;
            } else {
                tail = n.prev;
            }
            n.prev = null;
            n.next = null;
        }

        /**
         * Links n in directly before node (n.next becomes node, n.prev becomes node's old previous
         * cell). When node was the head, n becomes the head; tail stays as it is because node
         * remains after n.
         */
        void insertAfter(FormulaCell node, FormulaCell n) {
            n.setChainLevel((int) level);
            FormulaCell firstAfterInsertion = node.prev;
            node.prev = n;
            n.next = node;
            n.prev = firstAfterInsertion;
            if (null != firstAfterInsertion) {
                firstAfterInsertion.next = n;
            } else {
                head = n; }
        }

        /**
         * Only the ends are dropped: nodes keep their links until they are appended again, and
         * append overwrites them.
         */
        void clear() {
            head = tail = null;
        }

        CellList(short aLevel) {
            level = aLevel;
        }
    }
}
