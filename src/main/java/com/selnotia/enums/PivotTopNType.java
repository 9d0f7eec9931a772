/*
 * Lists four ranking choices, with none first, so its ordinal is 0.
 */
package com.selnotia.enums;

/** How a conditional format of a pivot table ranks the values of its areas: not at all, over all of them, by row or by column. */
public enum PivotTopNType {
    none,
    all,
    row,
    column
}
