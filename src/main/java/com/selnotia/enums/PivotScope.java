/*
 * Lists the three scopes; name() returns their lower-case names as they stand.
 */
package com.selnotia.enums;

/** What a conditional format of a pivot table applies to: the cells selected, the data of its areas, or their fields. */
public enum PivotScope {
    selection,
    data,
    field
}
