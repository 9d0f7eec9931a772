/*
 * Has no fields, and only code in this package can create it.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine for changes recorded between two recalculations. The engine creates it in init.
 */
final class ChangeTracker {

    ChangeTracker() {
    }
}
