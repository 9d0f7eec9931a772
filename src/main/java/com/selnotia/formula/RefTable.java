/*
 * Carries no state of its own; only an empty constructor is defined.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine for references collected during a walk. The engine creates it in init.
 */
final class RefTable {

    RefTable() {
    }
}
