/*
 * Holds the context a formula parser needs: reset fills in book, sheet, sink and the formula's
 * cell, and baseRow and baseCol give the cell that relative references count from.
 */
package com.selnotia.formula;

import com.selnotia.ss.ResultSink;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

/**
 * What a formula parser knows of where the formula stands: its book and sheet and the cell
 * whose position relative references are counted from.
 */
abstract class ParserBase {
    Workbook workbook;
    WorksheetImpl sheet;
    int currentRow;
    int currentCol;
    /** Receives the value when the formula is parsed for something other than a cell. */
    ResultSink sink;
    com.selnotia.ss.ColumnFilter filter;
    /** Names that do not exist are errors instead of being created. */
    boolean strict;
    FormulaParser nextFree;

    /**
     * Prepares for a formula of the cell at row, col of the sheet (or of the book alone when
     * sheet is null).
     */
    void reset(Workbook book, WorksheetImpl sheet, ResultSink sink, int row, int col) {
        this.workbook = book;
        this.sheet = sheet;
        this.sink = sink;
        this.currentRow = row;
        this.currentCol = col;
        // filter and strict return to their defaults on each reset, so a reused parser carries
        // over neither.
        this.filter = null;
        this.strict = false;
    }

    /** Row that relative references are counted from. */
    int baseRow() {
        return currentRow;
    }

    int baseCol() {
        return currentCol;
    }

    /** A token code without its class bits. */
    short baseToken(short token) {
        // Same folding as ParseNode.baseType: 0x44 and 0x64 both give 0x24.
        return ParseNode.baseType(token);
    }
}
