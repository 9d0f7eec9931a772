/*
 * Turns one cell of a computed criteria range into a condition. A nonzero boolean or number
 * matches every row (NONE). A missing cell, text or zero matches no row (NEVER).
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.paste.RangePaster;
import com.selnotia.util.FormulaOptions;

/**
 * A criterion of a criteria range that holds computed criteria: a cell that is no formula
 * stands for its value as a condition, true (every row) or false (no row).
 */
public class FormulaCriterion extends Criterion {

    public FormulaCriterion(RangePaster database, FormulaOptions options) {
        super(database, options);
    }

    @Override
    public void setCellCondition(WorksheetImpl sheet, Cell cell, short column) {
        this.column = column;
        if (cell == null) {
            kind = NEVER;
            return;
        }
        boolean truth = (cell.isBoolean() || cell.isNumber()) && cell.value != 0;
        kind = truth ? NONE : NEVER;
        // A negative column is set to 0 only when the condition matches every row; a NEVER
        // condition keeps the column it was given.
        if (kind == NONE && this.column < 0)
            this.column = 0;
    }
}
