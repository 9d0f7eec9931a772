/*
 * Ties one book to the formula engine under a mode. It implements both the CellsHandle and
 * RangeCursor interfaces with the same three fields, which are fixed at construction.
 */
package com.selnotia.formula;

import com.selnotia.ss.CellsHandle;
import com.selnotia.ss.RangeCursor;
import com.selnotia.ss.Workbook;

/**
 * The engine's handle on the cells of one book, serving both as CellsHandle and RangeCursor.
 */
public class CellHandleImpl implements CellsHandle, RangeCursor {
    final FormulaEngine engine;
    final Workbook book;
    final short mode;

    public CellHandleImpl(FormulaEngine engine, Workbook book, short mode) {
        this.engine = engine;
        this.book = book;
        this.mode = mode;
    }

    public Workbook getBook() {
        return book;
    }

    public short getMode() {
        return mode;
    }
}
