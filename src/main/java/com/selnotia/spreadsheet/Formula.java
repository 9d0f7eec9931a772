/*
 * Wraps the cell value of a linked formula; the expression cannot change once the object is built.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.CellValue;

/**
 * A formula a chart links to, such as the cells of a series or of a title.
 */
public class Formula {

    public final CellValue expression;

    public Formula(CellValue expression)
    {
        this.expression = expression;
    }
}
