/*
 * Holds the defaults a conditional format of a pivot table starts from: it applies to the
 * selection, ranks no values, and topN stays zero until set.
 */
package com.selnotia.ss.d;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;

/**
 * How a conditional format of a pivot table applies: to the cells selected, the data or the
 * fields of its areas; the way it ranks their values; and the priority of its rule among the
 * sheet's conditional format rules.
 */
public class CommandData {

	public PivotScope scope = PivotScope.selection;
	public PivotTopNType topNType = PivotTopNType.none;
	/** the priority of the rule */
	public int topN;
}
