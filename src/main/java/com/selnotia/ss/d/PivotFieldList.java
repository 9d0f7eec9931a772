/*
 * A plain list of PivotFields; complete() walks it in order to place the page fields.
 */
package com.selnotia.ss.d;

import java.util.ArrayList;

/**
 * The page fields of a pivot table as a binary part lists them, in the order they stand above the
 * table; each keeps the item it filters by.
 */
public class PivotFieldList extends ArrayList<PivotField> {

	private static final long serialVersionUID = 1L;
}
