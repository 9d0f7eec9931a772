/*
 * Gives each total-row function a SUBTOTAL number. Declaration order differs from numeric order
 * (COUNT 103 precedes COUNT_NUMS 102), and NONE and CUSTOM share 0.
 */
package com.selnotia.spreadsheet;

/**
 * The functions a table's total row can show for a column, in the order of their numbers, each
 * with the SUBTOTAL function number that computes it (0 when no SUBTOTAL is written).
 */
public enum TotalFunction {
    NONE(0),
    AVERAGE(101),
    COUNT(103),
    COUNT_NUMS(102),
    MAX(104),
    MIN(105),
    SUM(109),
    STD_DEV(107),
    VAR(110),
    CUSTOM(0);

    private final int code;

    TotalFunction(int code) {
        this.code = code;
    }

    /** The SUBTOTAL function number. */
    public int getCode() {
        return code;
    }
}
