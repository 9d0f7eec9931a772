/*
 * Holds one condition of a criteria row and tests data rows against it. A setter picks the kind of
 * test and the sheet column it reads: a value or cell criterion goes to a CriteriaMatcher, a
 * missing cell or false computed criterion becomes a test no row passes, and a formula is
 * evaluated for each row. matches then tests one data row by reading that column's cell or by
 * evaluating the formula through the book's calculation chain. clear ends the criteria row, and a
 * cleared criterion passes every row.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.paste.RangePaster;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.FormulaOptions;

/**
 * One condition of a criteria row of a database function or an advanced filter: the value of
 * one column of a data row compared with a criterion (a value, or text such as ">5" or "a*"),
 * a condition no row meets, or a formula that must come out true.
 */
public class Criterion {
    /**
     * NONE passes every row, VALUE compares the column's cell using matcher, NEVER rejects every
     * row, and FORMULA evaluates formula for each row.
     */
    static final int NONE = 0;
    static final int VALUE = 1;
    static final int NEVER = 2;
    static final int FORMULA = 3;

    final RangePaster database;
    final FormulaOptions options;
    /**
     * The one matcher is reused: every value or cell setter replaces its criteria, so a Criterion
     * holds only its latest condition.
     */
    final CriteriaMatcher matcher = new CriteriaMatcher();
    int kind;
    /** Sheet column of the data the condition tests, -1 for a cleared criterion. */
    short column = -1;
    CellValue formula;

    public Criterion(RangePaster database, FormulaOptions options) {
        this.database = database;
        this.options = options;
    }

    /** Ends a criteria row: matching stops at a cleared criterion. */
    public void clear() {
        kind = NONE;
        column = -1;
        formula = null;
    }

    public short getColumn() {
        return column;
    }

    /**
     * The data in the column must meet value, read as a criterion (text may start with a
     * comparison and hold wildcards).
     */
    public void setValueCondition(WorksheetImpl sheet, ComplexCell value, short column, boolean exact) {
        kind = VALUE;
        this.column = column;
        matcher.setCriteria(value);
    }

    /**
     * The data in the column must meet the criterion in cell; a missing cell is a condition no
     * row meets.
     */
    public void setCellCondition(WorksheetImpl sheet, Cell cell, short column) {
        // The column is stored before the null check, so a NEVER condition made from a missing
        // cell still reports its column.
        this.column = column;
        if (cell == null) {
            kind = NEVER;
            return;
        }
        kind = VALUE;
        matcher.setCriteria(cell);
    }

    /** A computed criterion that came out false: no row meets it. */
    public void setBlankCondition() {
        kind = NEVER;
        column = 0;
    }

    /** The formula, evaluated for each data row, must come out true. */
    public void setFormulaCondition(CellValue formula, short column) {
        kind = FORMULA;
        this.formula = formula;
        // A negative column is stored as 0, so -1 becomes 0.
        this.column = column < 0 ? 0 : column;
    }

    /** Whether data row row of the sheet, whose data starts in column firstCol, meets the condition. */
    public boolean matches(int row, int firstCol, WorksheetImpl sheet) {
        switch (kind) {
        case VALUE: {
            Cell cell = sheet.getCell(row, column);
            // A cell that does not exist is tested as a new empty ComplexCell, so the matcher
            // never receives null.
            return matcher.matches(cell != null ? (ComplexCell) cell : new ComplexCell());
        }
        case FORMULA: {
            // The formula is evaluated with the data row and first column as its position. Only a
            // number or logical that is not zero passes: 2 or TRUE passes, while 0, text, an error
            // or a null result fails.
            Operand result = (Operand) sheet.book.getCalcChain().evaluate(formula, sheet, row, firstCol, false);
            if (result == null)
                return false;
            if (result.isBoolean() || result.isNumber())
                return result.value != 0;
            return false;
        }
        case NEVER:
            return false;
        // Reached for NONE, so a cleared criterion rejects no row.
        default:
            return true;
        }
    }
}
