/*
 * Pairs an entry's value with its optional formula text. A null formula marks a plain value, and
 * isFormula is the only way the formula is read, since no getter returns its text.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

/**
 * An entry typed into a cell: the value it gives, and its formula text when it is a formula.
 */
public class CellInput {
    private final ComplexCell value;
    private final CharBuffer formula;

    public CellInput(ComplexCell value, CharBuffer formula) {
        this.value = value;
        this.formula = formula;
    }

    /** Whether the entry is a formula rather than a plain value. */
    public boolean isFormula() {
        return formula != null;
    }

    /** The value the entry gives: the typed value, or the formula's result. */
    public ComplexCell getValue() {
        return value;
    }
}
