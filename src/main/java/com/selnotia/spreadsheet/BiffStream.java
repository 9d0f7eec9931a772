/*
 * Wraps OutputBuffer with record and formula calls. A writer calls beginRecord with a type, writes
 * the data, then calls endRecord to push the record out. Formula tokens are made by addFormula and
 * copied into the current record by flushFormula, so that pair belongs between beginRecord and
 * endRecord.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.OutputBuffer;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import java.io.IOException;

/**
 * A record stream of a binary package part: each record is its type and length as variable-length
 * integers followed by its little-endian data, with formulas encoded in the book's token form.
 */
public class BiffStream extends OutputBuffer {

    public BiffStream(Workbook book, WorksheetImpl sheet) {
        super(book, sheet);
    }

    /** Starts a record of the given type; its data follows until endRecord. */
    public void beginRecord(int type) {
        setPendingCount(type);
    }

    /** Writes the record begun last, header and data. */
    public void endRecord() throws IOException {
        flushBuffer();
    }

    public void writeShort(int value) {
        writeUShort(value);
    }

    /** Encodes the formula relative to row, col; returns the length of its token data. */
    public int addFormula(Formula formula, int row, int col, int mode) {
        // A null formula is passed on as a null expression rather than rejected here.
        return encodeChunk(formula == null ? null : formula.expression, row, col, mode);
    }

    /** Writes the tokens of the formula added last into the current record. */
    public void flushFormula() {
        finish();
    }
}
