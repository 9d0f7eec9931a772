/*
 * Defines only an empty constructor and keeps no data.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine used while references are sorted. The engine creates it in init.
 */
final class SortHelper {

    SortHelper() {
    }
}
