package com.selnotia.formula;

/**
 * Table of the formula engine for values kept between evaluations. The engine creates it in init.
 */
final class ValueTable {

    /**
     * An empty, stateless final class with only a package-private no-argument constructor.
     */
    ValueTable() {
    }
}
