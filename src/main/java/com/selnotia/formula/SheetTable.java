package com.selnotia.formula;

/**
 * Table of the formula engine for the sheets taking part in a move or copy. The engine creates it in init.
 */
final class SheetTable {

    SheetTable() {
    }
}
