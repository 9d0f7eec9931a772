/*
 * Empty here: only a package-private constructor and no fields.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine for formulas waiting to be recalculated. The engine creates it in init.
 */
final class PendingList {

    PendingList() {
    }
}
