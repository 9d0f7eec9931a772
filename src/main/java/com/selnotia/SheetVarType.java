package com.selnotia;

/**
 * The kinds of per-sheet values that can be asked of a sheet by kind.
 */
public enum SheetVarType {
    /** The list of RangeArea blocks kept with the sheet. */
    RANGEAREA
}
