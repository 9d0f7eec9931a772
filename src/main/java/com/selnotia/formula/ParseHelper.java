/*
 * Holds no state or behaviour beyond its package-private constructor.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine used by its parsers. The engine creates it in init.
 */
final class ParseHelper {

    ParseHelper() {
    }
}
