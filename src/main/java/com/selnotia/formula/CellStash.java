/*
 * Has no fields, and only code in this package can create it.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine for cells set aside while formulas are rewritten. The engine creates it in init.
 */
final class CellStash {

    CellStash() {
    }
}
