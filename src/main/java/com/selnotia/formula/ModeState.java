package com.selnotia.formula;

/**
 * Gathers the numbers for MODE in their original order, as SortState does.
 */
class ModeState extends SortState {
}
