/*
 * Has no fields or methods beyond its empty constructor.
 */
package com.selnotia.formula;

/**
 * Table of the formula engine for the ranges a move or copy affects. The engine creates it in init.
 */
final class RangeTable {

    RangeTable() {
    }
}
