/*
 * An empty holder: it has no fields, and its constructor does nothing.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine for links between books. The engine creates it in init.
 */
final class LinkTable {

    LinkTable() {
    }
}
